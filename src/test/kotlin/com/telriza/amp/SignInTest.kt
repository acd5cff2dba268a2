package com.telriza.amp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AmpTest() {
    @Test
    fun opensOnEmailScreenWithoutSessionAndOnMainScreenWithOne() {
        launch().use { waitFor("Enter your email to get connected.") }
        storeSession(AWAY)
        launch().use { waitFor("Sign out") }
    }
}

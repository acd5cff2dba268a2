package com.telriza.amp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telriza.amp.data.Session
import com.telriza.amp.data.SessionStore
import com.telriza.amp.net.AmpApiClient
import com.telriza.amp.stubs.AmpServer
import com.telriza.amp.stubs.ShadowGoBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs MainActivity against the AMP server stand-in with two accounts: one away, one at home. */
@RunWith(RobolectricTestRunner::class)
abstract class AmpTest {
    val server = AmpServer().start().apply {
        addAccount(AWAY)
        addAccount(HOME)
        System.setProperty("amp.base_url", url)
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    val store get() = SessionStore(ApplicationProvider.getApplicationContext())

    val tunnelState get() = ShadowGoBackend.states["amp"]

    @After
    fun stopServer() = server.stop()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the node with [text], scrolled into view first where it stands in a scrolling list. */
    fun click(text: String) {
        val scrolls = hasText(text) and hasAnyAncestor(hasScrollAction())
        if (compose.onAllNodes(scrolls).fetchSemanticsNodes().isNotEmpty()) compose.onNode(scrolls).performScrollTo()
        compose.onNodeWithText(text).performClick()
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).run {
        performTextClearance()
        performTextInput(text)
    }

    /** Signs [account] in through the client, as CodeEntryScreen does, and stores the session. */
    fun storeSession(account: AmpServer.Account): Session = runBlocking {
        val client = AmpApiClient()
        client.requestCode(account.email)
        val result = client.verifyCode(account.email, server.sentCode(account.email)!!, "test")
        Session(account.email, result.shareId, result.nodeId, result.pukaName, result.conf)
            .also(store::save)
    }

    companion object {
        val AWAY = AmpServer.Account("away@amp.example", 11, 7, "Lisbon puka", "192.0.2.10", "Lisbon, PT", true)
        val HOME = AmpServer.Account("home@amp.example", 12, 8, "Porto puka", "127.0.0.1", "Porto, PT", false)
    }
}

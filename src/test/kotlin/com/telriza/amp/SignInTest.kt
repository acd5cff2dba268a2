/*
 * Checks sign-in and AmpApiClient errors. It covers the screen chosen with and without a stored
 * session, a code request for an unknown email, the lock after five wrong codes and sign-out. It
 * also covers how AmpApiClient turns error replies and an unreachable server into AmpApiException
 * messages and status codes.
 */
package com.telriza.amp

import com.sun.net.httpserver.HttpServer
import com.telriza.amp.net.AmpApiClient
import com.telriza.amp.net.AmpApiException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SignInTest : AmpTest() {
    @Test
    fun opensOnEmailScreenWithoutSessionAndOnMainScreenWithOne() {
        launch().use { waitFor("Enter your email to get connected.") }
        storeSession(AWAY)
        launch().use { waitFor("Sign out") }
    }

    @Test
    fun requestCodeOpensCodeScreenAndUnknownEmailShowsReason() {
        launch().use {
            type("Email", "nobody@amp.example")
            click("Send Code")
            waitFor("No AMP account for nobody@amp.example")
            // A refused request leaves the email screen up, so the real request can follow from
            // it.
            waitFor("Enter your email to get connected.")
            requestCode(AWAY.email)
        }
    }

    @Test
    fun verifyLocksAfterFiveWrongCodesAndTheRightCodeStoresTheSession() {
        launch().use {
            requestCode(AWAY.email)
            // The real code plus one, wrapped below a million and padded to six digits, so it
            // always differs from the real code: 999999 gives 000000.
            val wrong = "%06d".format((server.sentCode(AWAY.email)!!.toInt() + 1) % 1_000_000)
            type("Code", wrong)
            repeat(5) {
                click("Verify")
                // The server locks on the fifth wrong try: tries one to four show Wrong code.
                waitFor(if (it < 4) "Wrong code" else "Too many attempts. Check your email for a fresh code.")
            }
            click("Back")
            // A new request replaces the locked code, and its wrong-try count starts again at
            // zero.
            requestCode(AWAY.email)
            type("Code", server.sentCode(AWAY.email)!!)
            click("Verify")
            waitFor("Sign out")
        }
        assertEquals(AWAY.shareId, store.load()?.shareId)
        launch().use { waitFor("Sign out") }
    }

    @Test
    fun signOutClearsTheSession() {
        storeSession(AWAY)
        launch().use {
            waitFor("Sign out")
            click("Sign out")
            waitFor("Enter your email to get connected.")
        }
        assertNull(store.load())
        launch().use { waitFor("Enter your email to get connected.") }
    }

    @Test
    fun clientErrorsCarryTheReasonTheStatusOrTheNetworkMessage() {
        val client = AmpApiClient()
        // No account has share 99, so the home check fails.
        fun failure(shareId: Int = 99) =
            assertThrows(AmpApiException::class.java) { runBlocking { client.homeCheck(shareId) } }
        assertEquals("Unknown share" to 404, failure().run { message to statusCode })
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A plain server whose replies carry no JSON reason; its status code is taken from the
        // share id in the query.
        bare.createContext("/") {
            // share 99: an empty 500; another share: an HTML page with the share id as its status
            val shareId = it.requestURI.query.substringAfter("=").toInt()
            if (shareId == 99) it.sendResponseHeaders(500, -1)
            else {
                val page = "<html><body>Gateway</body></html>".toByteArray()
                it.sendResponseHeaders(shareId, page.size.toLong())
                it.responseBody.write(page)
            }
            it.close()
        }
        bare.start()
        // The client was built earlier, yet later calls reach this server, so it reads the
        // property on each request.
        System.setProperty("amp.base_url", "http://${bare.address.hostString}:${bare.address.port}")
        assertEquals("Server error (500)" to 500, failure().run { message to statusCode })
        assertEquals("Server error (502)" to 502, failure(502).run { message to statusCode })
        assertEquals("Unexpected response from AMP (200)" to 200, failure(200).run { message to statusCode })
        bare.stop(0)
        // The server is stopped but the address is unchanged, so the call can't connect and there
        // is no status code.
        val offline = failure()
        assertEquals("Couldn't reach AMP — check your internet connection" to null, offline.message to offline.statusCode)
    }

    private fun requestCode(email: String) {
        type("Email", email)
        click("Send Code")
        waitFor("We sent a code to $email")
    }
}

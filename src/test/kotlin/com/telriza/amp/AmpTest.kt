/*
 * Base class for the Robolectric UI tests. Each instance starts a fresh AmpServer holding AWAY and
 * HOME, points the app at it through amp.base_url and stops it after the test. Helpers find and
 * click nodes by their text and fake the active Wi-Fi network, its SSID and its address through
 * Robolectric shadows. Another helper signs an account in through AmpApiClient, so a test can open
 * straight on the main screen.
 */
package com.telriza.amp

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState.CONNECTED
import android.net.wifi.WifiManager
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Runs MainActivity against the AMP server stand-in with two accounts: one away, one at home. */
@RunWith(RobolectricTestRunner::class)
abstract class AmpTest {
    init {
        ShadowGoBackend.states.clear() // a fresh device for each test
    }

    /**
     * Set up when the instance is constructed, before any launch, so every call the app makes
     * reaches this server.
     */
    val server = AmpServer().start().apply {
        addAccount(AWAY)
        addAccount(HOME)
        System.setProperty("amp.base_url", url)
    }

    /**
     * An empty rule starts no activity; tests call launch() themselves and use the rule to find
     * nodes, wait and click.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * A getter: each use builds a new SessionStore, so load reads what is stored at that moment.
     */
    val store get() = SessionStore(context)

    /**
     * Keyed by amp, the name VpnManager gives its tunnel.
     */
    val tunnelState get() = ShadowGoBackend.states["amp"]

    @After
    fun stopServer() = server.stop()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to 10 seconds and throws if no node shows the text. With substring set, part of
     * a text is enough, for messages that end in variable detail.
     */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the node with [text], scrolled into view first where it stands in a scrolling list. */
    fun click(text: String) {
        // performScrollTo fails on a node that has no scrolling ancestor, so only such nodes are
        // scrolled.
        val scrolls = hasText(text) and hasAnyAncestor(hasScrollAction())
        if (compose.onAllNodes(scrolls).fetchSemanticsNodes().isNotEmpty()) compose.onNode(scrolls).performScrollTo()
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Finds the field by its label text and clears it first, so typing replaces the old text
     * rather than appending to it.
     */
    fun type(label: String, text: String) = compose.onNodeWithText(label).run {
        performTextClearance()
        performTextInput(text)
    }

    /** Makes Wi-Fi [ssid] the active network, the device holding [address] on it. */
    fun useWifi(ssid: String, address: String) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, networkCapabilities(TRANSPORT_WIFI))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(address)) })
        setSsid(ssid)
    }

    fun setSsid(ssid: String) = shadowOf(context.getSystemService(WifiManager::class.java)!!.connectionInfo).setSSID(ssid)

    fun networkCapabilities(vararg transports: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().apply { transports.forEach { shadowOf(this).addTransportType(it) } }

    /** The Address line's value in a WireGuard config, read here apart from the app's parser. */
    fun addressIn(conf: String) = conf.lines().first { it.startsWith("Address") }.substringAfter("= ")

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

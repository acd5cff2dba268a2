/*
 * Starts MainActivity on a session stored by storeSession and checks what the main screen does.
 * Away from home it asks for consent, then connects. At home it keeps the tunnel off and saves the
 * home SSID. It also covers manual Disconnect and Connect, the error from a bad config, the drop
 * on the home Wi-Fi, the detail rows and the location permission request. Results come from the
 * screen texts and tunnelState.
 */
package com.telriza.amp

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.onNodeWithText
import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class MainScreenTest : AmpTest() {
    @Test
    fun awayFromHomeAsksVpnConsentThenConnects() {
        storeSession(AWAY)
        launch().use { scenario ->
            compose.waitUntil(10_000) {
                // Waits until the app starts an activity for result, which is the VPN consent;
                // peek leaves it queued for the next block.
                var asked = false
                scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
                asked
            }
            scenario.onActivity {
                val consent = shadowOf(it).nextStartedActivityForResult.intent
                // Answering RESULT_OK means the user gave consent.
                shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null)
            }
            waitFor("Status: Connected")
            waitFor(AWAY.pukaName)
            waitFor("Relay")
        }
        assertEquals(Tunnel.State.UP, tunnelState)
    }

    @Test
    fun atHomeStaysOffShowsTheLocationAndStoresTheHomeSsid() {
        // Set before launch, so the SSID is there for the app to store once the home check says
        // home.
        setSsid("HomeNet")
        storeSession(HOME)
        launch().use {
            waitFor("Status: Home — VPN not needed")
            waitFor("LAN (direct)")
            waitFor(HOME.place)
        }
        assertEquals("HomeNet", store.load()?.homeSsid)
        assertNull(tunnelState)
    }

    @Test
    fun disconnectAndConnectMoveTheTunnelAndABadConfigShowsTheError() {
        // A null prepare result means consent was already given, so no consent activity starts.
        ShadowVpnService.setPrepareResult(null)
        val session = storeSession(AWAY)
        launch().use {
            waitFor("Status: Connected")
            server.stop() // offline from here: the home check fails and does not reconnect
            click("Disconnect")
            waitFor("Status: Disconnected")
            assertEquals(Tunnel.State.DOWN, tunnelState)
            click("Connect")
            waitFor("Status: Connected")
            assertEquals(Tunnel.State.UP, tunnelState)
        }
        // An unparsable PrivateKey makes Config.parse throw inside VpnManager.connect.
        store.save(session.copy(conf = "[Interface]\nPrivateKey = not-a-key\n"))
        launch().use {
            click("Connect")
            waitFor("Status: Error: ", substring = true)
            compose.onNodeWithText("Connect").assertExists()
        }
    }

    @Test
    fun connectedTunnelGoesDownOnTheHomeWifi() {
        ShadowVpnService.setPrepareResult(null)
        // storeSession saves the session once; the copy with homeSsid then overwrites it.
        store.save(storeSession(AWAY).copy(homeSsid = "HomeNet"))
        launch().use {
            waitFor("Status: Connected")
            server.stop() // offline: no home check reconnects after the drop
            setSsid("HomeNet")
            // Moves the compose clock on 15 seconds, so the app's timed work can see HomeNet.
            compose.mainClock.advanceTimeBy(15_000)
            waitFor("Status: Home — VPN not needed")
        }
        assertEquals(Tunnel.State.DOWN, tunnelState)
    }

    @Test
    fun detailsShowNetworkTunnelAndAdGuard() {
        ShadowVpnService.setPrepareResult(null)
        useWifi("CafeNet", "192.168.1.23/24")
        val away = storeSession(AWAY)
        launch().use {
            waitFor("Status: Connected")
            listOf("WiFi", "CafeNet", "192.168.1.23", "#7", addressIn(away.conf), "10.8.0.1", "Active").forEach { waitFor(it) }
        }
        storeSession(HOME)
        launch().use {
            listOf("#8", "9.9.9.9", "Not active").forEach { waitFor(it) }
            waitFor("AdGuard ad-blocking isn't active", substring = true)
        }
    }

    @Test
    fun mainScreenAsksForLocation() {
        storeSession(HOME)
        launch().use { scenario ->
            waitFor("Sign out")
            scenario.onActivity {
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions
                assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), asked)
            }
        }
    }
}

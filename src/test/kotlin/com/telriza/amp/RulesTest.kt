/*
 * Checks the rules behind the main screen's detail rows, with AmpTest supplying only its
 * Robolectric context and network shadow helpers.
 */
package com.telriza.amp

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import com.telriza.amp.net.DeviceNetworkInfo
import com.telriza.amp.net.TunnelConfigInfo
import com.telriza.amp.net.WifiHomeDetector
import com.telriza.amp.net.currentDeviceNetworkInfo
import com.telriza.amp.net.isAdGuardActive
import com.telriza.amp.net.parseTunnelConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AmpTest() {
    @Test
    fun tunnelConfigGivesAddressAndDnsInAnyCaseAndNullWhereMissing() {
        // Keys appear in lower or mixed case, with or without spaces around =, on indented lines;
        // the trailing space after /32 must be dropped.
        val conf = "[Interface]\n  address = 10.8.0.5/32 \nDns=10.8.0.1\n[Peer]\nAllowedIPs = 0.0.0.0/0"
        assertEquals(TunnelConfigInfo("10.8.0.5/32", "10.8.0.1"), parseTunnelConfig(conf))
        assertEquals(TunnelConfigInfo(null, null), parseTunnelConfig("[Interface]\nPrivateKey = x"))
    }

    @Test
    fun adGuardIsActiveOnlyWithItsOwnResolver() {
        assertTrue(isAdGuardActive("10.8.0.1"))
        assertFalse(isAdGuardActive("9.9.9.9"))
        assertFalse(isAdGuardActive(null))
    }

    @Test
    fun transportFollowsItsOrderAndTakesTheFirstIpv4() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            // The IPv6 link-local address comes first; the IPv4 address after it is the expected
            // pick.
            addLinkAddress(LinkAddress("fe80::1/64"))
            addLinkAddress(LinkAddress("192.168.1.23/24"))
        })
        // VPN sits beside Wi-Fi, then beside cellular: the physical transport is expected to win,
        // and VPN alone gives VPN.
        shadowOf(cm).setNetworkCapabilities(network, networkCapabilities(TRANSPORT_VPN, TRANSPORT_WIFI))
        assertEquals(DeviceNetworkInfo("WiFi", "192.168.1.23"), currentDeviceNetworkInfo(context))
        shadowOf(cm).setNetworkCapabilities(network, networkCapabilities(TRANSPORT_VPN, TRANSPORT_CELLULAR))
        assertEquals("Cellular", currentDeviceNetworkInfo(context).transport)
        shadowOf(cm).setNetworkCapabilities(network, networkCapabilities(TRANSPORT_VPN))
        assertEquals("VPN", currentDeviceNetworkInfo(context).transport)
        // With no active network info the result is Offline with no address, even though link
        // properties remain set.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(DeviceNetworkInfo("Offline", null), currentDeviceNetworkInfo(context))
    }

    @Test
    fun ssidLosesItsQuotesAndAnUnknownOneIsNull() {
        // With no SSID set, null is expected.
        assertNull(WifiHomeDetector(context).currentSsid())
        setSsid("HomeNet")
        assertEquals("HomeNet", WifiHomeDetector(context).currentSsid())
    }
}

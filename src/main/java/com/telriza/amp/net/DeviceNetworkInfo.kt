/*
 * Reads the active network's transport label and first IPv4 address from ConnectivityManager. It
 * also pulls the Address and DNS values out of tunnel config text, and tests a DNS value against a
 * fixed address set. The functions share no state, but the dns that parseTunnelConfig returns is
 * the kind of value isAdGuardActive takes.
 */
package com.telriza.amp.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

/** Picture of the device's current network. */
data class DeviceNetworkInfo(
    /** "WiFi", "Cellular", "VPN", "Unknown", or "Offline". */
    val transport: String,
    /** Device's local IPv4 address. Null if unavailable. */
    val localIp: String?,
)

private val AMP_ADGUARD_DNS = setOf("10.8.0.1")

/** Pulls the Address and DNS values out of a tunnel config. */
fun parseTunnelConfig(conf: String): TunnelConfigInfo {
    var address: String? = null
    var dns: String? = null
    /**
     * A later matching line overwrites an earlier one, so the last DNS line wins. A line without
     * "=" yields the whole trimmed line, because substringAfter returns its input when the
     * delimiter is missing.
     */
    for (line in conf.lineSequence()) {
        val trimmed = line.trim()
        if (trimmed.startsWith("Address", ignoreCase = true)) {
            address = trimmed.substringAfter("=").trim()
        } else if (trimmed.startsWith("DNS", ignoreCase = true)) {
            dns = trimmed.substringAfter("=").trim()
        }
    }
    return TunnelConfigInfo(address, dns)
}

fun currentDeviceNetworkInfo(context: Context): DeviceNetworkInfo {
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return DeviceNetworkInfo("Unknown", null)

    val network = cm.activeNetwork
    val capabilities = network?.let(cm::getNetworkCapabilities)

    // The checks run in this order, so a network that reports both the Wi-Fi and VPN transports is
    // labelled "WiFi".
    val transport = when {
        capabilities == null -> "Offline"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "Unknown"
    }

    val ipv4 = network?.let(cm::getLinkProperties)
        ?.linkAddresses
        ?.firstOrNull { it.address is Inet4Address }
        ?.address
        ?.hostAddress

    return DeviceNetworkInfo(transport, ipv4)
}

fun isAdGuardActive(dns: String?): Boolean = dns != null && dns in AMP_ADGUARD_DNS

/*
 * Reports the current Wi-Fi SSID from the system WifiManager, with null when no network name can
 * be read.
 */
package com.telriza.amp.net

import android.content.Context
import android.net.wifi.WifiManager

/** Reads the SSID of the Wi-Fi network the device is on, to recognise the home network. */
class WifiHomeDetector(context: Context) {
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** The SSID without its quotes; null when there is none or it can't be read. */
    @Suppress("DEPRECATION")
    fun currentSsid(): String? {
        val ssid = wifiManager.connectionInfo?.ssid ?: return null
        if (ssid == WifiManager.UNKNOWN_SSID) return null
        // Android quotes SSIDs that decode as UTF-8; removeSurrounding strips only a matching
        // pair.
        return ssid.removeSurrounding("\"")
    }
}

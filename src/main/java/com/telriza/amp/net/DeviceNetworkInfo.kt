package com.telriza.amp.net

/** Picture of the device's current network. */
data class DeviceNetworkInfo(
    /** "WiFi", "Cellular", "VPN", "Unknown", or "Offline". */
    val transport: String,
    /** Device's local IPv4 address. Null if unavailable. */
    val localIp: String?,
)

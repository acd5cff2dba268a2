package com.telriza.amp.net

/** The server's answer to whether the device is on its home network. */
data class HomeCheckResult(
    val isHome: Boolean,
    val pukaName: String,
    /** Place of the device's public address. */
    val wanLocation: String,
)

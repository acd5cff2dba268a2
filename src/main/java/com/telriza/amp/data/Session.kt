package com.telriza.amp.data

/** Login state of the current user. */
data class Session(
    val email: String,
    val shareId: Int,
    val nodeId: Int,
    val pukaName: String,
    val conf: String,
    /** SSID of the home Wi-Fi, if known. */
    val homeSsid: String? = null,
)

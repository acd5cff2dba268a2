package com.telriza.amp.net

/** What the server hands back for a verified login code. */
data class LoginResult(
    val shareId: Int,
    val nodeId: Int,
    val pukaName: String,
    /** WireGuard client config for this device. */
    val conf: String,
)

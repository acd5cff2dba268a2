package com.telriza.amp.net

/** Address and DNS lines of a tunnel config. Null when the config has none. */
data class TunnelConfigInfo(
    val address: String?,
    val dns: String?,
)

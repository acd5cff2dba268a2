/*
 * Parses WireGuard config text and sets the single tunnel named amp UP or DOWN through GoBackend.
 * Both calls run on Dispatchers.IO, so neither the parsing nor the backend call runs on the
 * caller's thread.
 */
package com.telriza.amp.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brings the app's one WireGuard tunnel up and down through the library's GoBackend. */
class VpnManager(context: Context) {
    private val backend = GoBackend(context)

    private val tunnel = object : Tunnel {
        // Tests look tunnel states up by this name.
        override fun getName() = "amp"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /** Parses [conf] (throws on a bad config) and brings the tunnel up with it. */
    suspend fun connect(conf: String) = withContext(Dispatchers.IO) {
        val config = Config.parse(conf.byteInputStream())
        backend.setState(tunnel, Tunnel.State.UP, config)
        // Returns Unit instead of the state that setState reports.
        Unit
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
        Unit
    }
}

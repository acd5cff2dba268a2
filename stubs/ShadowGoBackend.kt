// Stand-in for the native part of WireGuard's GoBackend (its Go/TUN library can't load on the
// JVM): a Robolectric shadow that keeps each tunnel's state as the device would.
package com.telriza.amp.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Records each tunnel's state by name in a shared map that setState writes and getState reads,
 * defaulting to DOWN.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = if (state == Tunnel.State.TOGGLE) states[tunnel.name] != Tunnel.State.UP else state == Tunnel.State.UP
        if (up && config == null) throw NullPointerException("No config for ${tunnel.name}")
        val newState = Tunnel.State.of(up)
        states[tunnel.name] = newState
        tunnel.onStateChange(newState)
        return newState
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    companion object {
        /** Tunnel name to state; the tunnels' state lives in the device, not in one backend. */
        val states = mutableMapOf<String, Tunnel.State>()
    }
}

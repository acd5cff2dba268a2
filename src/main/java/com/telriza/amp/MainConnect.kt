/*
 * Starts the VPN with the session's conf and updates status before and after the attempt, showing
 * any exception as an error.
 */
package com.telriza.amp

import androidx.compose.runtime.MutableState

import com.telriza.amp.data.Session
import com.telriza.amp.vpn.VpnManager

internal suspend fun connectMainScreen(
    vpnManager: VpnManager,
    session: Session,
    status: MutableState<String>,
    isConnected: MutableState<Boolean>
) {
    status.value = "Connecting..."
    try {
        vpnManager.connect(session.conf)
        // Set only after connect returns without throwing.
        isConnected.value = true
        status.value = "Connected via ${session.pukaName}"
    } catch (e: Exception) {
        status.value = "Error: ${e.message}"
    }
}

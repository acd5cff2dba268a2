/*
 * Exchanges a typed code for a session: the trimmed code goes to the API, and a Session built from
 * the reply's fields is handed to onVerified, while an AmpApiException puts its message into
 * status instead.
 */
package com.telriza.amp

import androidx.compose.runtime.MutableState

import com.telriza.amp.data.Session
import com.telriza.amp.net.AmpApiClient
import com.telriza.amp.net.AmpApiException

internal suspend fun verifyCodeEntry(
    api: AmpApiClient,
    email: String,
    deviceLabel: String,
    onVerified: (Session) -> Unit,
    code: MutableState<String>,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        val result = api.verifyCode(email, code.value.trim(), deviceLabel)
        onVerified(
            Session(
                email = email,
                shareId = result.shareId,
                nodeId = result.nodeId,
                pukaName = result.pukaName,
                conf = result.conf,
            )
        )
    } catch (e: AmpApiException) {
        status.value = e.message
    } finally {
        // Loading is cleared in finally, so it turns off after success, an API error or any other
        // exception.
        loading.value = false
    }
}

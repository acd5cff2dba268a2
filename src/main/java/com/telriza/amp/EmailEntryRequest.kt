/*
 * Requests a code for the trimmed email and, on success, passes that same trimmed address to
 * onCodeRequested, while an AmpApiException sets status instead.
 */
package com.telriza.amp

import androidx.compose.runtime.MutableState

import com.telriza.amp.net.AmpApiClient
import com.telriza.amp.net.AmpApiException

internal suspend fun requestEmailEntryCode(
    api: AmpApiClient,
    onCodeRequested: (String) -> Unit,
    email: MutableState<String>,
    status: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        api.requestCode(email.value.trim())
        onCodeRequested(email.value.trim())
    } catch (e: AmpApiException) {
        status.value = e.message
    } finally {
        // Runs on every exit path.
        loading.value = false
    }
}

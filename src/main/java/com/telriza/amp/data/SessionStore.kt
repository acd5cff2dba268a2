/*
 * Saves, restores and erases one logged-in Session as six entries in an encrypted preferences
 * file. The master key is built first and then passed to the preferences file, so both exist once
 * the constructor finishes. save writes every field in one batched edit, and load rebuilds a
 * Session only when email, conf and share id are all present. clear wipes the file.
 */
package com.telriza.amp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persists the current [Session] in EncryptedSharedPreferences (AES256-GCM under an Android-Keystore
 * master key), so it is encrypted at rest rather than stored in plain SharedPreferences.
 */
class SessionStore(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "amp_session",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun save(session: Session) {
        prefs.edit()
            .putString(KEY_EMAIL, session.email)
            .putInt(KEY_SHARE_ID, session.shareId)
            .putInt(KEY_NODE_ID, session.nodeId)
            .putString(KEY_PUKA_NAME, session.pukaName)
            .putString(KEY_CONF, session.conf)
            .putString(KEY_HOME_SSID, session.homeSsid)
            .apply()
    }

    fun load(): Session? {
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        val conf = prefs.getString(KEY_CONF, null) ?: return null
        // -1 stands for a missing share id, so a stored share id of -1 also loads as no session.
        val shareId = prefs.getInt(KEY_SHARE_ID, -1).takeIf { it != -1 } ?: return null
        // Node id has no such check, so a missing one comes back as -1 inside an otherwise valid
        // Session.
        val nodeId = prefs.getInt(KEY_NODE_ID, -1)
        return Session(
            email = email,
            shareId = shareId,
            nodeId = nodeId,
            pukaName = prefs.getString(KEY_PUKA_NAME, "") ?: "",
            conf = conf,
            homeSsid = prefs.getString(KEY_HOME_SSID, null),
        )
    }

    /**
     * Removes every key in the file, so a later load returns null.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_EMAIL = "email"
        const val KEY_SHARE_ID = "share_id"
        const val KEY_NODE_ID = "node_id"
        const val KEY_PUKA_NAME = "puka_name"
        const val KEY_CONF = "conf"
        const val KEY_HOME_SSID = "home_ssid"
    }
}

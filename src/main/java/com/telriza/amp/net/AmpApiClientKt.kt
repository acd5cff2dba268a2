@file:JvmName("AmpApiClientKt")

package com.telriza.amp.net

import okhttp3.MediaType.Companion.toMediaType

/** The server; the JVM system property amp.base_url points runs and tests at another one. */
internal val BASE_URL: String
    get() = System.getProperty("amp.base_url") ?: "https://tunnel.amp.example"

/**
 * toRequestBody encodes request strings with this declared UTF-8 charset.
 */
internal val JSON = "application/json; charset=utf-8".toMediaType()

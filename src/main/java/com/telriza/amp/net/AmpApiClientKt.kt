@file:JvmName("AmpApiClientKt")

package com.telriza.amp.net

import okhttp3.MediaType.Companion.toMediaType

internal const val BASE_URL = "https://tunnel.amp.example"

/**
 * toRequestBody encodes request strings with this declared UTF-8 charset.
 */
internal val JSON = "application/json; charset=utf-8".toMediaType()

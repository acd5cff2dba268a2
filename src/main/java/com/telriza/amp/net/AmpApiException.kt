package com.telriza.amp.net

/**
 * Carries a user-facing message, with no cause attached, and the HTTP status when the server
 * answered with an error (null for network failures).
 */
class AmpApiException(override val message: String, val statusCode: Int? = null) : Exception(message)

package com.telriza.amp.net

/**
 * Carries only a user-facing message, with no cause attached.
 */
class AmpApiException(message: String) : Exception(message)

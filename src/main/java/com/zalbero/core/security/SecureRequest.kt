package com.zalbero.core.security

/**
 * Represents an encrypted and signed network request.
 */
data class SecureRequest(
    val encryptedBodyJson: String,
    val deviceId: String,
    val timestamp: String,
    val nonce: String,
    val signature: String
)

package com.zalbero.features.otp

/**
 * The zero defaults look the same as real zeros; loaded tells them apart.
 */
data class OtpBalanceState(
    val balance: Double = 0.0,
    val messages: Int = 0,
    val loaded: Boolean = false
)

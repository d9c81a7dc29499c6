/*
 * Carries one device-check outcome as immutable values; activationCode, message and rawJson are
 * required, while balances, cashdesk, group, state and session fields may be null.
 */
package com.zalbero.core.n8n

data class BettingDeviceCheckResult(
    val registered: Boolean,
    val accessDenied: Boolean,
    val balance: Double?,
    val prepaidBalance: Double?,
    val cashdeskId: String?,
    val finGroup: Long?,
    val state: Int?,
    val activationCode: String,
    val sessionToken: String?,
    val sessionCookiesJson: String?,
    val message: String,
    val rawJson: String
)

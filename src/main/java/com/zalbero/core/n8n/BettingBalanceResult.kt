/*
 * Carries a balance lookup outcome, logout state, optional session token and cookies, and raw
 * JSON.
 */
package com.zalbero.core.n8n

data class BettingBalanceResult(
    val ok: Boolean,
    val loggedOut: Boolean,
    val balance: Double,
    val prepaidBalance: Double?,
    val sessionToken: String?,
    val sessionCookiesJson: String?,
    val message: String,
    val rawJson: String
)

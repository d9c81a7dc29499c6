/*
 * Carries a withdrawal outcome: ok and suspected flags, amount, identifiers, optional balances and
 * session data, a message and raw JSON.
 */
package com.zalbero.core.n8n

data class BettingWithdrawalResult(
    val ok: Boolean,
    val suspected: Boolean,
    val amount: Double,
    val transactionId: String,
    val operationId: String,
    val balance: Double?,
    val prepaidBalance: Double?,
    val recipientName: String,
    val sessionToken: String?,
    val sessionCookiesJson: String?,
    val message: String,
    val rawJson: String
)

/*
 * Carries one deposit outcome as immutable values; the Boolean flags, amount, ids, message and
 * rawJson are always set, while user, balance and session fields may be null.
 */
package com.zalbero.core.n8n

data class BettingDepositResult(
    val ok: Boolean,
    val suspected: Boolean,
    val invalidPaymentCode: Boolean,
    val amount: Double,
    val transactionId: String,
    val operationId: String,
    val userId: Long?,
    val balance: Double?,
    val prepaidBalance: Double?,
    val sessionToken: String?,
    val sessionCookiesJson: String?,
    val message: String,
    val rawJson: String
)

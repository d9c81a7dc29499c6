/*
 * Carries one withdrawal call's result: a success flag, result code, transfer details, reply text,
 * an optional balance and the raw JSON text.
 */
package com.zalbero.core.n8n

data class MobileWithdrawalResult(
    val ok: Boolean,
    val resultCode: Int,
    val transferId: String,
    val transferCode: String,
    val transferDate: String,
    val transferStatus: String,
    val replyMessage: String,
    val currentBalance: Double?,
    val rawJson: String,
)

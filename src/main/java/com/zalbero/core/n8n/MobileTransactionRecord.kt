/*
 * Holds one transaction as plain values: identifiers, credited amount, date, counterparty,
 * description, status and a balance that may be absent.
 */
package com.zalbero.core.n8n

data class MobileTransactionRecord(
    val transactionId: String,
    val transferId: String,
    val credit: Double,
    val transferDate: String,
    val otherPartyAccount: String,
    val description: String,
    val transferStatus: String,
    val balance: Double?,
)

/*
 * Holds one cached transaction row for Room, keyed by request id, with target, flow, payment
 * details, returned ids, balances, status and raw request and response JSON.
 */
package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Four properties use other column names (txnId, opId, externalTxnId, submittedAt), so SQL must
 * use those; PENDING and current-time defaults apply only when rows are built in Kotlin.
 */
@Entity(tableName = "n8n_transaction_cache")
data class N8nTransactionCacheEntity(
    @PrimaryKey val requestId: String,
    val target: String,
    val flowType: String,
    val currencyCode: String,
    val paymentMethod: String,
    val orderType: String = "",
    val customerId: Long = 0L,
    val accountOrPhone: String = "",
    val amount: Double = 0.0,
    val paymentCode: String = "",
    @ColumnInfo(name = "txnId") val transactionId: String = "",
    val transferId: String = "",
    @ColumnInfo(name = "opId") val operationId: String = "",
    /** Id of an external transfer this row has claimed; listed by getAllUsedExternalIds. */
    @ColumnInfo(name = "externalTxnId") val externalId: String = "",
    val status: String = "PENDING",
    val resultMessage: String = "",
    val providerBalance: Double? = null,
    val prepaidBalance: Double? = null,
    val recipientName: String = "",
    val requestJson: String = "{}",
    val responseJson: String = "",
    @ColumnInfo(name = "submittedAt") val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

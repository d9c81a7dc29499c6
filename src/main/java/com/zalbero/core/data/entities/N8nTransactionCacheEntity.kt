package com.zalbero.core.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per requestId, the primary key. Status starts as PENDING; the balances stay null when
 * none is known, while the other fields default to empty or zero.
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
    val transactionId: String = "",
    val transferId: String = "",
    val operationId: String = "",
    val status: String = "PENDING",
    val resultMessage: String = "",
    val providerBalance: Double? = null,
    val prepaidBalance: Double? = null,
    val recipientName: String = "",
    val requestJson: String = "{}",
    val responseJson: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

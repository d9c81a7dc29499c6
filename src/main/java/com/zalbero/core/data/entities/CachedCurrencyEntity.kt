package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Locally cached currency entry.
 * dialTemplate holds the USSD dial pattern for this currency.
 */
@Entity(tableName = "n8n_currency_cache")
data class CachedCurrencyEntity(
    @PrimaryKey @ColumnInfo(name = "currencyId") val id: Long,
    @ColumnInfo(name = "currencyCode") val code: String,
    val name: String,
    val paymentMethod: String,
    val canDeposit: Boolean = true,
    val canWithdrawal: Boolean = true,
    val dialTemplate: String = "",
    val companyNumber: String = "",
    val minAmount: Double = 0.0,
    val maxAmount: Double = 0.0,
    val isActive: Boolean = true,
    val rawJson: String = "{}",
    val cachedAt: Long = System.currentTimeMillis()
)

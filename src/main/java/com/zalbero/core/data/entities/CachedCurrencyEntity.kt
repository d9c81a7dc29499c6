package com.zalbero.core.data.entities

/**
 * Locally cached currency entry.
 * dialTemplate holds the USSD dial pattern for this currency.
 */
data class CachedCurrencyEntity(
    val id: Long,
    val code: String,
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

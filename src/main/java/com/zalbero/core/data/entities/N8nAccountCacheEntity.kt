package com.zalbero.core.data.entities

/**
 * Cached n8n account lookup result for a (paymentMethod, account, currencyCode) combination.
 */
data class N8nAccountCacheEntity(
    val cacheKey: String,
    val paymentMethod: String,
    val currencyCode: String,
    val normalizedAccount: String,
    val accountId: String = "",
    val userId: Long = 0L,
    val userName: String = "",
    val accountStatus: String = "",
    val userToken: String? = null,
    val isSuspected: Boolean = false,
    val rawJson: String = "{}",
    val cachedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + 15 * 60 * 1000L, // default 15 min TTL
)

package com.zalbero.core.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached n8n account lookup result for a (paymentMethod, account, currencyCode) combination.
 */
@Entity(tableName = "n8n_account_cache")
data class N8nAccountCacheEntity(
    @PrimaryKey val cacheKey: String,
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

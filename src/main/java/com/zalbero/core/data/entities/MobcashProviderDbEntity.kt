/*
 * Defines a Room table row that caches one provider's login and betting-session fields, auth
 * result and last balances, keyed by providerId. Every other field has a default, so a row can be
 * built from just id, name and currency code.
 */
package com.zalbero.core.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both balances stay null until a value is set. updatedAt takes the clock time when the object is
 * constructed, not when Room writes it, so a copied row keeps the old time unless it is passed
 * again.
 */
@Entity(tableName = "n8n_mobcash_provider_cache")
data class MobcashProviderDbEntity(
    @PrimaryKey val providerId: String,
    val providerName: String,
    val currencyCode: String,
    val currencyId: Long = 0L,
    val boundDeviceId: String = "",
    val bettingLogin: String = "",
    val bettingCashdeskId: String = "",
    val bettingStreet: String = "",
    val bettingMobileModel: String = "",
    val bettingUserAgent: String = "",
    val bettingAppVersion: String = "",
    val isLoggedIn: Boolean = false,
    val lastBalance: Double? = null,
    val lastPrepaidBalance: Double? = null,
    val activationCode: String = "",
    val lastAuthStatus: String = "IDLE",
    val lastAuthMessage: String = "",
    val lastAuthResponseJson: String = "",
    val loggedInAt: Long = 0L,
    val lastBalanceCheckedAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
)

/*
 * Holds one provider's saved cashdesk session as a serializable value: login fields, session token
 * and cookies, cached balances, auth status and timestamps. toBettingCredentials turns the stored
 * login fields into BettingCredentials.
 */
package com.zalbero.core.data.repository

import android.os.Build
import com.zalbero.core.n8n.BettingCredentials
import kotlinx.serialization.Serializable

/**
 * Defaults are computed when an instance is built. currencyCode is the upper-cased providerId, so
 * "abc" gives "ABC". updatedAt takes the current time. bettingMobileModel switches to the trimmed
 * manufacturer-and-model string when the trimmed Build.MODEL is blank.
 */
@Serializable
data class MobcashSessionData(
    val providerId: String,
    val currencyCode: String = providerId.uppercase(),
    val currencyId: Long = 0L,
    val bettingLogin: String = "",
    val bettingCashdeskId: String = "",
    val bettingCashierPass: String = "",
    val bettingHashCode: String = "",
    val bettingStreet: String = "",
    val bettingMobileModel: String = (Build.MODEL?.trim() ?: "").ifBlank { "${Build.MANUFACTURER} ${Build.MODEL}".trim() },
    val bettingUserAgent: String = "PartnerCash/1.2",
    val bettingAppVersion: String = "2.2",
    val sessionToken: String = "",
    val sessionCookiesJson: String = "{}",
    val boundDeviceId: String = "",
    val lastBalance: Double? = null,
    val lastPrepaidBalance: Double? = null,
    val isLoggedIn: Boolean = false,
    val activationCode: String = "",
    val lastAuthStatus: String = "IDLE",
    val lastAuthMessage: String = "",
    val lastAuthResponseJson: String = "",
    val lastBalanceCheckedAt: Long = 0L,
    val loggedInAt: Long = 0L,
    val lastUsedAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long? = null
) {
    // The arguments are positional, so their order must match the BettingCredentials constructor.
    // Each blank field becomes null, so an empty bettingStreet is passed as null.
    fun toBettingCredentials(): BettingCredentials = BettingCredentials(
        bettingLogin.takeIf { it.isNotBlank() },
        bettingCashdeskId.takeIf { it.isNotBlank() },
        bettingCashierPass.takeIf { it.isNotBlank() },
        bettingHashCode.takeIf { it.isNotBlank() },
        bettingStreet.takeIf { it.isNotBlank() },
        bettingMobileModel.takeIf { it.isNotBlank() },
        bettingUserAgent.takeIf { it.isNotBlank() },
        bettingAppVersion.takeIf { it.isNotBlank() }
    )
}

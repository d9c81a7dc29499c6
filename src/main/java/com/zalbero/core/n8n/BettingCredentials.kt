/*
 * Groups optional betting login settings; every field defaults to null, so callers can set only
 * the values they have.
 */
package com.zalbero.core.n8n

data class BettingCredentials(
    val bettingLogin: String? = null,
    val bettingCashdeskId: String? = null,
    val bettingCashierPass: String? = null,
    val bettingHashCode: String? = null,
    val bettingStreet: String? = null,
    val bettingMobileModel: String? = null,
    val bettingUserAgent: String? = null,
    val bettingAppVersion: String? = null
)

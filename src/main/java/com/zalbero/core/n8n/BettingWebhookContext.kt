/*
 * Groups per-currency webhook settings with session state in one immutable value, where only
 * currencyCode must be supplied.
 */
package com.zalbero.core.n8n

/**
 * providerName defaults to currencyCode, so passing only "USD" gives providerName "USD";
 * sessionCookiesJson starts as an empty JSON object.
 */
data class BettingWebhookContext(
    val currencyId: Long = 0L,
    val currencyCode: String,
    val providerName: String = currencyCode,
    val deviceId: String = "",
    val sessionToken: String? = null,
    val sessionCookiesJson: String = "{}",
    val lastBalance: Double? = null,
    val lastPrepaidBalance: Double? = null,
    val isLoggedIn: Boolean = false,
    val creds: BettingCredentials = BettingCredentials()
)

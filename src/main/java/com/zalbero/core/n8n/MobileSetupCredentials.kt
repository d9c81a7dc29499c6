/*
 * Bundles house credentials with optional setup username, PIN, password, webhook URL and company
 * number; every field has a default.
 */
package com.zalbero.core.n8n

data class MobileSetupCredentials(
    val house: HouseCredentials = HouseCredentials(),
    val setupUsername: String? = null,
    val setupPin: String? = null,
    val setupPassword: String? = null,
    val setupWebhookUrl: String? = null,
    val companyNumber: String? = null
)

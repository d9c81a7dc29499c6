/*
 * Immutable snapshot of the webhook UI's server status, credentials and derived URLs, with
 * defaults before the first update.
 */
package com.zalbero.features.webhook

data class WebhookUiState(
    val isRunning: Boolean = false,
    val isCloudConnected: Boolean = false,
    val deviceId: String = "",
    val token: String = "",
    val gatewayUrl: String = "",
    val localIp: String = "",
    val port: Int = 8080,
    val localWebhookUrl: String = "",
    val cloudWebhookUrl: String = ""
)

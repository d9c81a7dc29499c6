/*
 * Webhook URLs, secret, origin and encryption flag, serializable with kotlinx.serialization; every
 * field has a default, so decoding accepts JSON missing any key.
 */
package com.zalbero.core.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class N8nWebhookConfig(
    val depositWebhookUrl: String = "",
    val withdrawalWebhookUrl: String = "",
    val bettingWebhookUrl: String = "",
    val webhookSecret: String = "",
    val appOrigin: String = "",
    val encryptPayloads: Boolean = false,
    val currenciesWebhookUrl: String = ""
)

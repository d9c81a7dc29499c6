/*
 * Serializable webhook payload in which number and amount are required, while every other field
 * takes its default when absent.
 */
package com.zalbero.features.webhook

import kotlinx.serialization.Serializable

@Serializable
data class WebhookRequest(
    val jobId: String? = null,
    val flow: String = "",
    val number: String,
    val amount: String,
    val reference: String? = null,
    val callback_url: String? = null,
)

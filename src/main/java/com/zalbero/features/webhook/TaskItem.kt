package com.zalbero.features.webhook

import kotlinx.serialization.Serializable

/**
 * Missing flow decodes as evc; reference and callback_url may be absent.
 */
@Serializable
data class TaskItem(
    val jobId: String,
    val flow: String = "evc",
    val number: String,
    val amount: String,
    val reference: String? = null,
    val callback_url: String? = null
)

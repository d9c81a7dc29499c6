/*
 * Serializable view of one job, where reference, finishedAt and resultMessage may be null.
 */
package com.zalbero.features.webhook

import kotlinx.serialization.Serializable

@Serializable
data class JobStatusResponse(
    val id: String,
    val status: String,
    val flowName: String,
    val number: String,
    val amount: String,
    val reference: String?,
    val createdAt: Long,
    val finishedAt: Long?,
    val resultMessage: String?,
)

/*
 * Serializable health reply pairing a status string with an uptime count.
 */
package com.zalbero.features.webhook

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(val status: String, val uptime: Long)

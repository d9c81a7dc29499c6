package com.zalbero.core.data.entities

import kotlinx.serialization.Serializable

/**
 * A single reply to send, with an optional human-readable description.
 */
@Serializable
data class ReplyStep(
    val value:       String,
    val description: String = "",
)

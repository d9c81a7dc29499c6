package com.zalbero.core.data.entities

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A snapshot of a notification that might have been a USSD initiation
 * but did not match any configured trigger.
 */
@Serializable
data class SuspectedTrigger(
    val id: String = UUID.randomUUID().toString(),

    val timestamp: Long = System.currentTimeMillis(),

    /** Package name of the notification's source app. */
    val source: String,

    val reason: String,

    val description: String,

    /** Serialised notification details. */
    val rawPayload: String,
)

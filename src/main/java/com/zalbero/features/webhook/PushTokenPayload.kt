package com.zalbero.features.webhook

import kotlinx.serialization.Serializable

/**
 * Serialized JSON body; the property name fcmToken is the wire key.
 */
@Serializable
data class PushTokenPayload(
    val fcmToken: String
)

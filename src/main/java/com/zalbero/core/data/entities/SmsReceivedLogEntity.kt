package com.zalbero.core.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A received SMS kept for a short window. An id of 0 lets Room assign the key.
 */
@Entity(tableName = "sms_received_log")
data class SmsReceivedLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sender:       String = "",
    val body:         String = "",
    val receivedAtMs: Long   = System.currentTimeMillis(),
)

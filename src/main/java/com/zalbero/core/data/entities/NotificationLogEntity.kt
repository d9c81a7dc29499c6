/*
 * Holds one Room row per received notification, with source package, label, text, channel and
 * arrival time.
 */
package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign one on insert.
 */
@Entity(tableName = "notification_log")
data class NotificationLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "receivedAtMs") val receivedAt:    Long   = System.currentTimeMillis(),
    val packageName:   String = "",
    val appLabel:      String = "",
    val title:         String = "",
    val body:          String = "",
    val channelId:     String = ""
)

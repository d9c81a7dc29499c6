package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults: subscriptionId is -1, repeatType ONCE, enabled true; lastStatus empty and lastRunAt
 * null.
 */
@Entity(tableName = "schedules")
data class ScheduleEntity(
    @PrimaryKey val id: String,
    val flowId: String,
    val flowName: String,
    val placeholdersJson: String,
    val subscriptionId: Int = -1,
    val nextRunAt: Long,
    val repeatType: RepeatType = RepeatType.ONCE,
    val repeatConfig: String = "",
    val enabled: Boolean = true,
    @ColumnInfo(name = "lastJobStatus") val lastStatus: String = "",
    val lastRunAt: Long? = null,
    val isRunning: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)

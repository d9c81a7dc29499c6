package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field has a default. receivedAt takes the clock reading each time an instance is built
 * without one, and status starts as PENDING.
 */
@Entity(tableName = "sms_forward_log")
data class SmsForwardLogEntity(
    @PrimaryKey(autoGenerate = true) val id:                 Long             = 0,
    val ruleId:             Long             = 0,
    val ruleName:           String           = "",
    val sender:             String           = "",
    val body:               String           = "",
    val msgType:            String           = "SMS",
    val simSubscriptionId:  Int              = -1,
    @ColumnInfo(name = "createdAt") val receivedAt:         Long             = System.currentTimeMillis(),
    val status:             SmsForwardStatus = SmsForwardStatus.PENDING,
    val responseCode:       Int              = 0,
    val responseBody:       String           = "",
)

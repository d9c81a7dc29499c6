package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An SMS forwarding rule. An id of 0 means a new rule (Room assigns the key on insert).
 * headers holds a JSON object of header name to value. The src flags pick which messages the
 * rule sees; the filters apply only in FILTER mode.
 */
@Entity(tableName = "sms_forwarder_rules")
data class SmsForwarderRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name:              String         = "",
    @ColumnInfo(name = "enabled") val isEnabled: Boolean = true,
    val forwardMode:       SmsForwardMode = SmsForwardMode.ALL,
    val httpMethod:        SmsHttpMethod  = SmsHttpMethod.POST,
    val webhookUrl:        String         = "",
    val headers:           String         = "{}",
    val bodyFormat:        SmsBodyFormat  = SmsBodyFormat.JSON,
    val bodyTemplate:      String         = "",
    val filterSender:      String         = "",
    val filterContains:    String         = "",
    val filterNotContains: String         = "",
    val srcIncoming:       Boolean        = true,
    val srcOutgoing:       Boolean        = false,
    val srcNotification:   Boolean        = false,
    val createdAt:         Long           = System.currentTimeMillis(),
)

package com.zalbero.core.data.entities

/**
 * Every field has a default. receivedAt takes the clock reading each time an instance is built
 * without one, and status starts as PENDING.
 */
data class SmsForwardLogEntity(
    val id:                 Long             = 0,
    val ruleId:             Long             = 0,
    val ruleName:           String           = "",
    val sender:             String           = "",
    val body:               String           = "",
    val msgType:            String           = "SMS",
    val simSubscriptionId:  Int              = -1,
    val receivedAt:         Long             = System.currentTimeMillis(),
    val status:             SmsForwardStatus = SmsForwardStatus.PENDING,
    val responseCode:       Int              = 0,
    val responseBody:       String           = "",
)

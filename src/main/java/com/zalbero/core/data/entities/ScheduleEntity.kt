package com.zalbero.core.data.entities

/**
 * Defaults: subscriptionId is -1, repeatType ONCE, enabled true; lastStatus empty and lastRunAt
 * null.
 */
data class ScheduleEntity(
    val id: String,
    val flowId: String,
    val flowName: String,
    val placeholdersJson: String,
    val subscriptionId: Int = -1,
    val nextRunAt: Long,
    val repeatType: RepeatType = RepeatType.ONCE,
    val repeatConfig: String = "",
    val enabled: Boolean = true,
    val lastStatus: String = "",
    val lastRunAt: Long? = null
)

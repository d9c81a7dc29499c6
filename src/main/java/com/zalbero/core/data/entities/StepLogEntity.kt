package com.zalbero.core.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One sent/received exchange of a job's USSD session. An id of 0 lets Room assign the key;
 * receivedAt stays null while no response has arrived.
 */
@Entity(tableName = "step_logs")
data class StepLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobId: String,
    val stepIndex: Int,
    val sentString: String,
    val responseText: String,
    val sentAt: Long,
    val receivedAt: Long? = null,
    val pinValue: String = ""
)

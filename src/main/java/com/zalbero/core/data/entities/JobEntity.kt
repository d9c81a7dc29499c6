/*
 * Room row for the jobs table, one per job and keyed by a string id; text fields default to empty
 * strings.
 */
package com.zalbero.core.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The reference property maps to the column externalRef, so raw SQL queries must use that name.
 */
@Entity(tableName = "jobs")
data class JobEntity(
    @PrimaryKey val id: String,
    val flowId: String,
    val flowName: String,
    val source: JobSource,
    val number: String = "",
    val amount: String = "",
    @ColumnInfo(name = "externalRef") val reference: String = "",
    val callbackUrl: String = "",
    val status: JobStatus = JobStatus.PENDING,
    val resultMessage: String = "",
    val isTest: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long? = null,
    val finishedAt: Long? = null
)

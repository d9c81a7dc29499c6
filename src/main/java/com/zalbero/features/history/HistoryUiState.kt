package com.zalbero.features.history

import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus

/**
 * Null filters mean no filtering; jobs holds the already-filtered list.
 */
data class HistoryUiState(
    val jobs: List<JobEntity> = emptyList(),
    val statusFilter: JobStatus? = null,
    val sourceFilter: JobSource? = null
)

package com.zalbero.features.history

import androidx.compose.runtime.State
import com.zalbero.core.data.entities.JobStatus

/**
 * Selects [status] as the status filter, or clears it when it is already selected.
 */
internal class StatusFilterToggle(
    private val viewModel: HistoryViewModel,
    private val status: JobStatus,
    private val uiState: State<HistoryUiState>,
) : () -> Unit {
    override fun invoke() {
        // Clicking the already-selected status again clears it, so one chip toggles on and off.
        viewModel.setStatusFilter(if (uiState.value.statusFilter == status) null else status)
    }
}

/*
 * Renders the "All" chip of the history filter row as a lazy-list item. It reads the status and
 * source filters from the shared HistoryUiState and resets them through HistoryViewModel.
 */
package com.zalbero.features.history

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

/**
 * Chip that is selected when no filter is active; clicking it clears both filters.
 */
@Composable
internal fun LazyItemScope.AllFilterChip(
    viewModel: HistoryViewModel,
    uiState: State<HistoryUiState>,
) {
    // Selected only when both filters are null. A status-only or source-only filter leaves the
    // chip unselected.
    val selected = uiState.value.statusFilter == null && uiState.value.sourceFilter == null
    // onClick clears both filters rather than toggling, so tapping an already selected chip just
    // asks the view model to clear them again.
    FilterChip(
        selected = selected,
        onClick = { viewModel.setStatusFilter(null); viewModel.setSourceFilter(null) },
        label = { Text("All", fontSize = 11.sp) },
        modifier = Modifier.height(30.dp),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = AamaBluePrimary,
            selectedLabelColor = Color.White,
        ),
    )
}

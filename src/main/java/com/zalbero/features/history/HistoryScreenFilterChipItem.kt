package com.zalbero.features.history

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.core.data.entities.JobSource

/**
 * One source chip of the filter row. Throws if index lies outside items, so the lazy list must be
 * built from this same list.
 */
@Composable
internal fun LazyItemScope.HistoryScreenFilterChipItem(
    items: List<JobSource>,
    viewModel: HistoryViewModel,
    uiState: State<HistoryUiState>,
    index: Int
) {
    val source = items[index]
    // Reading uiState.value here makes this item recompose when the state changes.
    val isSelected = uiState.value.sourceFilter == source
    val modifier = Modifier.height(30.dp)
    val colors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = Color(0xFF37474F),
        selectedLabelColor = Color.White
    )

    // Remembered click handler, recreated when the view model, state or source changes
    val onClick: () -> Unit = remember(viewModel, uiState, source) {
        { viewModel.setSourceFilter(if (uiState.value.sourceFilter == source) null else source) }
    }

    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = {
            Text(
                text = source.name,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        },
        modifier = modifier,
        colors = colors
    )
}

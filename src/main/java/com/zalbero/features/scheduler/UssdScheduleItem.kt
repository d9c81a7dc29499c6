package com.zalbero.features.scheduler

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalbero.core.data.entities.ScheduleEntity

// Row content of the USSD schedule list: renders the schedule at the given index as a card
class UssdScheduleItem(
    private val items: List<ScheduleEntity>,
    private val viewModel: SchedulerViewModel,
    private val onEdit: (ScheduleEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val schedule = items[index]
        // Cache lambdas to avoid recreating them on every recomposition
        val onToggleClick = remember(viewModel, schedule) {
            // A changed schedule rebuilds the wrapper, so toggling acts on the current entity.
            UssdScheduleToggle(viewModel, schedule)
        }
        // Keyed on onEdit as well as schedule, so a replaced edit callback is not held by a stale
        // wrapper.
        val onEditClick = remember(onEdit, schedule) {
            UssdScheduleEdit(onEdit, schedule)
        }
        val onDeleteClick = remember(viewModel, schedule) {
            UssdScheduleDelete(viewModel, schedule)
        }

        ScheduleCard(
            schedule = schedule,
            onToggleActive = onToggleClick,
            onEdit = onEditClick,
            onDelete = onDeleteClick
        )
    }
}

package com.zalbero.features.scheduler

import com.zalbero.core.data.entities.ScheduleEntity

// Opens the edit screen for the schedule.
class UssdScheduleEdit(
    private val onEdit: (ScheduleEntity) -> Unit,
    private val schedule: ScheduleEntity
) : () -> Unit {
    override fun invoke() {
        onEdit(schedule)
    }
}

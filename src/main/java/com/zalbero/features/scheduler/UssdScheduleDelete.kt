package com.zalbero.features.scheduler

import com.zalbero.core.data.entities.ScheduleEntity

// Deletes the schedule; its alarm is cancelled first.
class UssdScheduleDelete(
    private val viewModel: SchedulerViewModel,
    private val schedule: ScheduleEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.delete(schedule)
    }
}

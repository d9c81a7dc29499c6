package com.zalbero.features.scheduler

import com.zalbero.core.data.entities.ScheduleEntity

// Flips the schedule's enabled state; the view model sets or cancels its alarm.
class UssdScheduleToggle(
    private val viewModel: SchedulerViewModel,
    private val schedule: ScheduleEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleEnabled(schedule)
    }
}

/*
 * Wraps a serializable task list that decodes as empty when the tasks field is absent.
 */
package com.zalbero.features.webhook

import kotlinx.serialization.Serializable

@Serializable
data class TasksResponse(
    val tasks: List<TaskItem> = emptyList(),
)

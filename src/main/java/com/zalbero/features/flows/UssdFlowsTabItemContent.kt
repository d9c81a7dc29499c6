/*
 * Builds one row of a lazy flow list from an index, wiring each card action to the flow's id.
 * Delete does not remove anything itself: it stores the flow in deleteTargetState, and the screen
 * that owns that state acts on it.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalbero.core.data.entities.FlowTemplateEntity

/**
 * One flow card in the [UssdFlowsTab] list.
 */
internal class UssdFlowsTabItemContent(
    private val items: List<FlowTemplateEntity>,
    private val viewModel: FlowViewModel,
    private val onEditFlow: (String) -> Unit,
    private val onTestFlow: (String) -> Unit,
    private val onScheduleFlow: (String) -> Unit,
    private val deleteTargetState: MutableState<FlowTemplateEntity?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be below items.size, or this throws.
        val flow = items[index]
        // steps counts the reply steps parsed from the flow's stored JSON, and it is parsed again
        // on each recomposition.
        FlowCard(
            flow = flow,
            steps = viewModel.parseReplySteps(flow.replyStepsJson).size,
            onEdit = { onEditFlow(flow.id) },
            onTest = { onTestFlow(flow.id) },
            onSchedule = { onScheduleFlow(flow.id) },
            onDelete = { deleteTargetState.value = flow }
        )
    }
}

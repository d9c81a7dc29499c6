package com.zalbero.features.flows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorFailed

/**
 * One USSD flow in the Flows tab: name, dial template, step count and settings summary, with the
 * edit, test, schedule and delete actions. Delete only reports the tap; the caller confirms.
 */
@Composable
internal fun FlowCard(
    flow: FlowTemplateEntity,
    steps: Int,
    onEdit: () -> Unit,
    onTest: () -> Unit,
    onSchedule: () -> Unit,
    onDelete: () -> Unit,
) {
    LiquidGlassCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        onClick = onEdit
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(flow.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(
                flow.ussdTemplate,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                color = AamaBluePrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FlowCardBadge("$steps step${if (steps == 1) "" else "s"}")
                FlowCardBadge("${flow.timeoutSeconds}s")
                FlowCardBadge("${flow.retryCount} retries")
                FlowCardBadge(if (flow.subscriptionId < 0) "SIM Auto" else "SIM ${flow.subscriptionId + 1}")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onTest) { Icon(Icons.Default.PlayArrow, "Test", tint = AamaBluePrimary) }
                IconButton(onClick = onSchedule) { Icon(Icons.Default.Schedule, "Schedule", tint = AamaBluePrimary) }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit", tint = AamaBluePrimary) }
                Spacer(Modifier.width(4.dp))
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete", tint = ColorFailed) }
            }
        }
    }
}

@Composable
private fun FlowCardBadge(text: String) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

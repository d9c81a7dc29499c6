package com.zalbero.features.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.ui.components.LiquidGlassCard
import com.zalbero.ui.theme.ColorFailed
import com.zalbero.ui.theme.ColorPending
import com.zalbero.ui.theme.ColorRunning
import com.zalbero.ui.theme.ColorSuccess
import com.zalbero.ui.theme.ColorTimeout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Theme colour of a job status; CANCELLED is grey. */
internal fun jobStatusColor(status: JobStatus): Color = when (status) {
    JobStatus.PENDING -> ColorPending
    JobStatus.RUNNING -> ColorRunning
    JobStatus.SUCCESS -> ColorSuccess
    JobStatus.FAILED -> ColorFailed
    JobStatus.TIMEOUT -> ColorTimeout
    JobStatus.CANCELLED -> Color(0xFF757575)
}

/** "SUCCESS" -> "Success", so the card badge reads apart from the filter chips. */
internal fun jobStatusLabel(status: JobStatus): String =
    status.name.lowercase().replaceFirstChar { it.uppercase() }

internal fun formatHistoryTime(ms: Long): String =
    SimpleDateFormat("MMM d, HH:mm:ss", Locale.getDefault()).format(Date(ms))

/**
 * One job of the USSD history list: flow name and status, the source badge, number and amount,
 * the result message and the creation time. Tapping it opens the job.
 */
@Composable
internal fun JobCard(job: JobEntity, onClick: () -> Unit) {
    val statusColor = jobStatusColor(job.status)
    LiquidGlassCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(14.dp),
        elevation = 2.dp,
        onClick = onClick
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = job.flowName.ifBlank { "USSD Action" },
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Surface(shape = RoundedCornerShape(8.dp), color = statusColor.copy(alpha = 0.14f)) {
                    Text(
                        text = jobStatusLabel(job.status),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = statusColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                ) {
                    JobCardSourceLabel(job)
                }
                val numberAmount = listOf(job.number, job.amount).filter { it.isNotBlank() }.joinToString(" · ")
                if (numberAmount.isNotEmpty()) {
                    Text(numberAmount, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (job.resultMessage.isNotBlank()) {
                Text(
                    text = job.resultMessage,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = formatHistoryTime(job.createdAt),
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

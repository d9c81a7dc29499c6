/*
 * Renders a job's source name as a small medium-weight label in the theme's primary color.
 */
package com.zalbero.features.history

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.core.data.entities.JobEntity

@Composable
internal fun JobCardSourceLabel(job: JobEntity) {
    // No maxLines or overflow is set, so a long name wraps rather than being cut off.
    Text(
        text = job.source.name,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Medium
    )
}

package com.zalbero.features.history

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.core.data.entities.JobEntity

import kotlin.Unit

/**
 * Title content for a job card: shows the job's source name as a small label in the theme's
 * primary color.
 */
internal class HistoryScreenJobCardTitle(private val job: JobEntity) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C471@24167L11,470@23979L208:HistoryScreen.kt#qtlcgy")
        // When the caller reports no change and the composer allows it, the earlier text is kept.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    499968855,
                    changed,
                    -1,
                    "com.zalbero.features.history.JobCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HistoryScreen.kt:470)"
                )
            }

            Text(
                text = job.source.name,
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.Medium,
                composer = composer,
                changed = 199728
            )

            // Closes the trace section opened above under the same check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/*
 * Renders one recent-activity row in a lazy list. It takes the item at the given index and draws a
 * tappable glass card containing a status dot, a column with the title and subtitle, and a tinted
 * status badge. Tapping the card calls onNavigate with the item's route, through a click lambda
 * that is remembered per onNavigate and item. The badge content comes from a helper that returns a
 * composable lambda, which is then invoked inside the Surface.
 */
package com.zalbero.features.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.components.LiquidGlassCard

@Composable
internal fun LazyItemScope.DashboardActivityItemContent(
    items: List<RecentActivityItem>,
    onNavigate: (String) -> Unit,
    index: Int
) {
    // index must lie within the bounds of items; an out-of-range index throws
    // IndexOutOfBoundsException during composition.
    val item = items[index]
    // The click lambda is remembered with onNavigate and item as keys, so it is rebuilt only when
    // one of them changes and stays the same instance across other recompositions.
    LiquidGlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        elevation = 3.dp,
        onClick = remember(onNavigate, item) { activityClickHandler(onNavigate, item) }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A 9dp circle filled with the item's status colour, which shows the status at a
            // glance next to the text.
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(item.statusColor, CircleShape)
            )
            // weight(1f) gives the text column all the width left over after the dot and the
            // badge, so the badge keeps its natural width while long titles and subtitles are cut
            // to one ellipsized line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.subtitle,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The badge background uses the status colour at 14% opacity, and the label inside
            // uses the same colour at full strength, which keeps the text readable on its own
            // tint.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = item.statusColor.copy(alpha = 0.14f)
            ) {
                // activityStatusContent returns a composable lambda, and the trailing () invokes
                // it here within the Surface's content.
                activityStatusContent(item)()
            }
        }
    }
}

/** Opens the row's route: a job's detail, or the History tab of an SMS forward. */
private fun activityClickHandler(onNavigate: (String) -> Unit, item: RecentActivityItem): () -> Unit =
    { onNavigate(item.route) }

/** The status badge text, in the row's status colour. */
private fun activityStatusContent(item: RecentActivityItem): @Composable () -> Unit = {
    Text(
        text = item.statusLabel,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = item.statusColor,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold
    )
}

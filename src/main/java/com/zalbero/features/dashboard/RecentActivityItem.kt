/*
 * Holds one recent-activity row: display text, coloured status, timestamp, and a route to navigate
 * to.
 */
package com.zalbero.features.dashboard

import androidx.compose.ui.graphics.Color

internal data class RecentActivityItem(
    val key: String,
    val title: String,
    val subtitle: String,
    val statusLabel: String,
    val statusColor: Color,
    val timestamp: Long,
    val route: String
)

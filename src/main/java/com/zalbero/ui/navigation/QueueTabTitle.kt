/*
 * Draws a tab label that turns bold when the shared selected-tab state equals its index.
 */
package com.zalbero.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class QueueTabTitle(
    private val title: String,
    private val index: Int,
    private val selectedTab: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // Reading intValue here ties the label to the state, so changing the selection recomposes
        // it.
        Text(
            text       = title,
            fontSize   = 13.sp,
            fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal
        )
    }
}

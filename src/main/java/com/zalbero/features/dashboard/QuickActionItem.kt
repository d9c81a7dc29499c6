/*
 * Bundles the label, icon, colours and click action that a dashboard quick-action button needs.
 */
package com.zalbero.features.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class QuickActionItem(
    val label: String,
    val icon: ImageVector,
    val iconTint: Color,
    val bgColor: Color,
    val onClick: () -> Unit
)

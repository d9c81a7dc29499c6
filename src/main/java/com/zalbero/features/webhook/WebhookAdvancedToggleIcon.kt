/*
 * Draws an 18 dp chevron that follows a caller-owned boolean state. It reads showAdvanced.value
 * during composition, so changing that state elsewhere recomposes this icon.
 */
package com.zalbero.features.webhook

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Expand/collapse chevron reflecting whether the advanced section is shown. */
@Composable
internal fun WebhookAdvancedToggleIcon(
    showAdvanced: MutableState<Boolean>
) {
    // Shows an up chevron while expanded and a down chevron while collapsed. The null description
    // marks the icon as decorative for accessibility services.
    Icon(
        imageVector = if (showAdvanced.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}

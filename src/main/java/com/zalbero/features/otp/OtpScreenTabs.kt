/*
 * Draws two tabs, "Check" at index 0 and "Documentation" at index 1, backed by a MutableIntState
 * that the caller passes in and owns. Clicking a tab writes its index into that state, and every
 * composable reading it recomposes. Any value other than 0 or 1 leaves neither tab selected.
 */
package com.zalbero.features.otp

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class OtpScreenTabs(
    private val selectedTabDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        listOf("Check", "Documentation").forEachIndexed { i, title ->
            val selected = selectedTabDelegate.intValue == i
            Tab(
                selected = selected,
                modifier = Modifier.height(40.dp),
                onClick = remember(selectedTabDelegate, i) { { selectedTabDelegate.intValue = i } },
                text = {
                    Text(
                        title,
                        fontSize = 13.sp,
                        fontWeight = if (selectedTabDelegate.intValue == i) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
        }
    }
}

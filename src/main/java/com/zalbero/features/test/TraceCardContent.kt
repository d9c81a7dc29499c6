/*
 * Draws a trace panel: a header row with three colored dots, a title and an optional line count,
 * above either a centered placeholder or a scrolling list of log lines. Everything it shows comes
 * from uiState.value.logLines, and whether that list is empty decides both the header count and
 * which body branch renders. Colors, the dark flag and the scroll state are passed in, so the
 * caller keeps the scroll position and theming.
 */
package com.zalbero.features.test

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Trace Card Content ─────────────────────────────────────────────────────────────

@Composable
internal fun BoxScope.TraceCardContent(
    traceBg: Color,
    traceHeaderBg: Color,
    listState: LazyListState,
    uiState: State<TestUiState>,
    isDark: Boolean,
    traceEmptyText: Color,
) {
    // The column fills the enclosing box and stacks the header above the body, so the body
    // branches below get whatever height the header leaves.
    Column(
        modifier = Modifier.fillMaxSize().background(traceBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header always renders, whether or not there are any log lines.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(traceHeaderBg)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The three fixed-color dots are drawn the same way, each a 9dp circle, so the header
            // looks the same in every state.
            Box(Modifier.size(9.dp).background(Color(0xFFFF5F57), CircleShape))
            Box(Modifier.size(9.dp).background(Color(0xFFFFBD2E), CircleShape))
            Box(Modifier.size(9.dp).background(Color(0xFF28C840), CircleShape))
            Spacer(Modifier.width(4.dp))
            Text(
                "Live Execution Trace", color = traceEmptyText, fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
            )
            // This weighted spacer takes up the leftover row width, which pushes the line count to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // The count appears only when there are lines, so the empty state shows just the dots
            // and title.
            if (uiState.value.logLines.isNotEmpty()) {
                Text("${uiState.value.logLines.size} lines", color = traceEmptyText, fontSize = 10.sp)
            }
        }

        // With no log lines, a centered hint fills the space below the header instead of an empty
        // list.
        if (uiState.value.logLines.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "▶ Tap Run to execute this flow...",
                    color = traceEmptyText, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                )
            }
        } else {
            // The lambda is remembered against the State object and isDark rather than the list
            // value, so new log lines reuse the same content block; it is rebuilt only when a
            // different State or theme flag comes in.
            val lazyContent: LazyListScope.() -> Unit = remember(uiState, isDark) {
                val block: LazyListScope.() -> Unit = {
                    // Log lines are read each time the list content is built
                    val lines = uiState.value.logLines
                    items(lines.size) { idx -> TraceLogLine(lines, idx, isDark) }
                }
                block
            }
            // weight(1f) makes the list take the height left under the header, and the
            // caller-owned listState controls its scrolling.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                content = lazyContent,
            )
        }
    }
}

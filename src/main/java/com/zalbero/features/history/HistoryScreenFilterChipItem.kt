package com.zalbero.features.history

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.core.data.entities.JobSource

import kotlin.Unit

class HistoryScreenFilterChipItem(
    private val items: List<JobSource>,
    private val viewModel: HistoryViewModel,
    private val uiState: State<HistoryUiState>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller passes no state for scope, ask the composer and record changed (4) or
        // unchanged (2).
        if ((changed and 14) == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        if ((changed and 112) == 0) dirty =
            dirty or (if (composer.changed(index)) 32 else 16)
        // Skip the whole item when neither input changed and the composer allows skipping.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
        }
        // Throws if index lies outside items, so the lazy list must be built from this same list.
        val source = items[index]
        val sourceChanged = dirty and 14
        // Must be closed by the endReplaceableGroup below; the early return above happens before
        // this group opens.
        composer.startReplaceableGroup(-1132054135)
        sourceInformation(
            composer,
            "C*175@9049L212,172@8744L83,170@8607L688:HistoryScreen.kt#qtlcgy"
        )
        // Reading uiState.value here makes this item recompose when the state changes.
        val isSelected = uiState.value.sourceFilter == source
        val modifier = Modifier.height(30.dp)
        val colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Color(0xFF37474F),
            selectedLabelColor = Color.White
        )

        // Remembered click handler, recreated when the view model, state or source changes
        composer.startReplaceableGroup(1487506557)
        sourceInformation(composer, "CC(remember):HistoryScreen.kt#9igjgp")
        val invalid = composer.changedInstance(viewModel) or
            composer.changed(uiState) or
            ((((sourceChanged and 112) xor 48) > 32 && composer.changed(source)) ||
                (sourceChanged and 48) == 32)
        val cached = composer.rememberedValue()
        @Suppress("UNCHECKED_CAST")
        val onClick: () -> Unit = if (!invalid && cached !== Composer.Empty) {
            cached as () -> Unit
        } else {
            val created: () -> Unit = {
                viewModel.setSourceFilter(if (uiState.value.sourceFilter == source) null else source)
            }
            composer.updateRememberedValue(created)
            created
        }
        composer.endReplaceableGroup()

        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = composableLambda(
                composer,
                -1211848773,
                true
            ) { labelComposer: Composer, labelChanged: Int ->
                if ((labelChanged and 3) == 2 && labelComposer.skipping) {
                    labelComposer.skipToGroupEnd()
                    return@composableLambda
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        1693904924,
                        labelChanged,
                        -1,
                        "com.zalbero.features.history.HistoryScreen.<anonymous>.<anonymous>.<anonymous> (HistoryScreen.kt:180)"
                    )
                }
                Text(
                    text = source.name,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    composer = labelComposer,
                    changed = 0
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            },
            modifier = modifier,
            colors = colors,
            composer = composer,
            changed = 3456
        )
        composer.endReplaceableGroup()
        // Pairs with traceEventStart above under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

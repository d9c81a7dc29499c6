/*
 * Puts the Enable Rule switch in a card styled like BodyFormatCardItem. The passed enabledState
 * goes to EnableRuleContent, whose switch writes into it directly.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** Card with the Enable Rule switch. */
class EnableRuleCardItem(
    private val enabledState: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A new EnableRuleContent is built on each composition, but it keeps only the shared state
        // reference.
        Card(
            shape = RoundedCornerShape(14.dp),
            elevation = CardDefaults.cardElevation(1.dp),
            content = { with(EnableRuleContent(enabledState)) { invoke() } },
        )
    }
}

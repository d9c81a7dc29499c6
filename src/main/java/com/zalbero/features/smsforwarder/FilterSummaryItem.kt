/*
 * Wraps the filter summary in a rounded card tinted with the primary blue at 8% alpha. All of the
 * summary text comes from FilterSummaryContent.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
internal fun FilterSummaryItem(
    filterSender:   String,
    filterContains: String
) {
    Surface(
        shape  = RoundedCornerShape(10.dp),
        color  = AamaBluePrimary.copy(alpha = 0.08f)
    ) {
        FilterSummaryContent(filterSender, filterContains)
    }
}

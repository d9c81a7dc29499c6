/*
 * Shows a one-line summary of the forwarding filter next to an info icon. The text is built from
 * the sender filter and the body-keyword filter. A blank filter is left out, and the two parts are
 * joined by AND only when both are present.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
internal fun FilterSummaryContent(
    filterSender:   String,
    filterContains: String
) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            Icon(
                Icons.Default.Info, null,
                modifier = Modifier.size(16.dp), tint = AamaBluePrimary
            )
            Text(
                text = buildString {
                    append("Will forward when: ")
                    if (filterSender.isNotBlank())  append("sender contains \"$filterSender\"")
                    // The AND joiner needs both filters to be non-blank, so a keyword-only filter
                    // has no leading separator.
                    if (filterSender.isNotBlank() && filterContains.isNotBlank()) append(" AND ")
                    if (filterContains.isNotBlank()) {
                        // Keywords are comma-separated. Trimming and dropping blanks turns "sms,
                        // bank ,," into ["sms", "bank"], which prints as body contains any of:
                        // "sms", "bank".
                        val kws = filterContains.split(",")
                            .map { it.trim() }.filter { it.isNotBlank() }
                        // A single keyword gets the singular wording instead of the any-of list.
                        if (kws.size == 1)
                            append("body contains \"${kws[0]}\"")
                        else
                            append("body contains any of: ${kws.joinToString(", ") { "\"$it\"" }}")
                    }
                },
                color = AamaBluePrimary,
                fontSize = 12.sp
            )
        }
}

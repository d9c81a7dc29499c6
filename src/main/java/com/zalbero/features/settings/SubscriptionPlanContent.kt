/*
 * Draws one subscription option row for a yearly plan: a selection icon, a title with a billing
 * note and a highlighted badge, and a price at the far end. The only input, isYearly, switches the
 * icon between a yellow filled check and a dimmed white empty circle, while every text stays the
 * same either way. It holds no state and takes no callback, so whatever changes isYearly lives
 * outside it.
 */
package com.zalbero.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SubscriptionPlanContent(isYearly: Boolean) {
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this group all the width left once the price text is measured, so the
        // price keeps its natural width at the right edge and SpaceBetween only matters if the
        // weight is removed.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription gives the icon no spoken label, so the selected state is
            // shown only by the icon's shape and tint.
            Icon(
                imageVector = if (isYearly) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isYearly) Color(0xFFFFD600) else Color.White.copy(alpha = 0.6f)
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Yearly Plan",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Billed annually",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 10.sp,
                    )
                    // No padding is set on the badge, so its yellow background fits tightly around
                    // the text.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFFFD600),
                    ) {
                        Text(
                            text = "BEST VALUE",
                            color = Color(0xFF5A3200),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // The backslash escapes Kotlin string templating, so a literal dollar sign is shown.
        Text(
            text = "\$99 / yr",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

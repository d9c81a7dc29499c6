/*
 * Draws the inside of a subscribe button as a share icon, a 6 dp gap and a bold label, all tinted
 * with the theme's primary blue. The label wording depends on the plan string in a MutableState
 * that the caller owns. Reading that state during composition makes the label recompose when the
 * plan changes.
 */
package com.zalbero.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalbero.ui.theme.AamaBluePrimary

class SubscribeButtonContent(private val selectedPlan: MutableState<String>) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // A null contentDescription marks the icon as decorative for accessibility services, so
        // the label alone describes the button.
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AamaBluePrimary
        )
        Spacer(modifier = Modifier.width(6.dp))
        // Only the exact value "MONTHLY" gives the monthly label; any other value, including an
        // empty string, shows the yearly wording.
        Text(
            if (selectedPlan.value == "MONTHLY") "Subscribe Monthly via WhatsApp" else "Subscribe Yearly via WhatsApp",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            color = AamaBluePrimary
        )
    }
}

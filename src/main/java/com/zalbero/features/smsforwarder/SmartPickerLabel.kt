package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalbero.ui.theme.AamaBluePrimary

/** Label of [SmartPickerButton]. */
@Composable
internal fun RowScope.SmartPickerLabel() {
    Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), tint = AamaBluePrimary)
    Spacer(Modifier.width(8.dp))
    Text("Pick Filter from Recent Messages", color = AamaBluePrimary, fontWeight = FontWeight.SemiBold)
}

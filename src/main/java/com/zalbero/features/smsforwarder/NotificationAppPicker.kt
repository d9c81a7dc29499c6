package com.zalbero.features.smsforwarder

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Picks the app (package name) whose notifications a rule forwards, from the launchable apps. */
@Composable
fun NotificationAppPicker(selected: String, onSelect: (String) -> Unit, context: Context) {
    val open = remember { mutableStateOf(false) }
    // label to package, sorted by label; loaded once per composition of the picker.
    val apps = remember(context) {
        val pm = context.packageManager
        runCatching {
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
                .distinctBy { it.second }
                .sortedBy { it.first.lowercase() }
        }.getOrDefault(emptyList())
    }
    val label = apps.firstOrNull { it.second == selected }?.first ?: selected
    Box {
        OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Rounded.Apps, null)
            Text(if (label.isBlank()) "  Choose app" else "  $label")
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            apps.forEach { (name, pkg) ->
                DropdownMenuItem(
                    text = { Text("$name\n$pkg") },
                    onClick = { onSelect(pkg); open.value = false }
                )
            }
        }
    }
}

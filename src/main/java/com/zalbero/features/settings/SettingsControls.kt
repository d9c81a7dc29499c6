package com.zalbero.features.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Webhook
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Puts [text] on the clipboard under [label] and confirms with a toast. */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
}

/** Webhooks on/off: stored through the view model. */
@Composable
internal fun WebhookToggleContent(viewModel: SettingsViewModel, uiState: State<SettingsUiState>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Default.Webhook, contentDescription = null, modifier = Modifier.size(20.dp))
        Column(Modifier.weight(1f)) {
            Text("Webhooks", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Text(
                if (uiState.value.isWebhooksEnabled) "Tasks from the server are accepted" else "Paused: incoming tasks are refused",
                fontSize = 10.5.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Switch(
            checked = uiState.value.isWebhooksEnabled,
            onCheckedChange = { viewModel.setWebhooksEnabled(it) },
            modifier = Modifier.testTag("webhooksSwitch")
        )
    }
}

/** Webhook sound on/off, with a test button that turns into stop while the sound plays. */
@Composable
internal fun SoundToggleContent(
    viewModel: SettingsViewModel,
    uiState: State<SettingsUiState>,
    isSoundPlaying: State<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Default.VolumeUp, contentDescription = null, modifier = Modifier.size(20.dp))
        Column(Modifier.weight(1f)) {
            Text("Webhook sound", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Text("Played when a task arrives", fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(onClick = { if (isSoundPlaying.value) viewModel.stopSound() else viewModel.testSound() }) {
            Text(if (isSoundPlaying.value) "Stop" else "Test", fontSize = 12.sp)
        }
        Switch(
            checked = uiState.value.isWebhookSoundEnabled,
            onCheckedChange = { viewModel.setWebhookSoundEnabled(it) },
            modifier = Modifier.testTag("soundSwitch")
        )
    }
}

/** Connect button body: a spinner while a check runs, else the status icon, then the label. */
@Composable
internal fun RowScope.ConnectButtonContent(icon: ImageVector, text: String, isCheckingConnection: State<Boolean>) {
    if (isCheckingConnection.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    Spacer(Modifier.width(6.dp))
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/** Label of the status check button. */
@Composable
internal fun ConnectDeviceLabel() {
    Icon(
        Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.width(4.dp))
    Text("Check", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

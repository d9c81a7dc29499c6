/*
 * Renders the server-connection part of the settings screen as a vertical stack: webhook and sound
 * toggle cards, device ID and push ID rows, and a row of two action buttons. Every input arrives
 * as a Compose State and is read through .value during composition, so the section recomposes when
 * the settings state, sound playback, connection status or checking flag changes. The connection
 * status string is sorted into active, pending, deleted, unreachable or not checked. That category
 * picks the main button's color, icon, label and click action. The second button asks the view
 * model for a status check and shows its result in a short toast.
 */
package com.zalbero.features.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.LocalIsDarkTheme

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside that scope,
 * although the body uses no member of the receiver.
 */
@Composable
internal fun AnimatedVisibilityScope.ServerConnectionContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    isSoundPlaying: State<Boolean>,
    context: Context,
    connectionStatus: State<String?>,
    isCheckingConnection: State<Boolean>,
    onNavigateToRegistration: () -> Unit
) {
  Column(
      verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color =
                if (uiState.value.isWebhooksEnabled)
                    AamaBluePrimary.copy(alpha = 0.08f)
                else MaterialTheme.colorScheme.error.copy(alpha = 0.08f),
            border =
                BorderStroke(
                    1.dp,
                    if (uiState.value.isWebhooksEnabled)
                        AamaBluePrimary.copy(alpha = 0.3f)
                    else MaterialTheme.colorScheme.error.copy(alpha = 0.3f))) {
              WebhookToggleContent(viewModel, uiState)
            }

        // Read here as a composition local so the enabled sound card can pick a dark or a light
        // green fill to match the active theme.
        val isDarkTheme = LocalIsDarkTheme.current
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color =
                if (uiState.value.isWebhookSoundEnabled) {
                  if (isDarkTheme) Color(0xFF152920) else Color(0xFFEAF7EF)
                } else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            border =
                BorderStroke(
                    1.dp,
                    if (uiState.value.isWebhookSoundEnabled) Color(0xFF2E7D32).copy(alpha = 0.4f)
                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))) {
              SoundToggleContent(viewModel, uiState, isSoundPlaying)
            }

        // Device ID Section
        Text(
            text = "Your Device ID",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
              DeviceIdRowContent(context, uiState)
            }

        // Push ID Section
        Text(
            text = "Push ID",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
              PushIdRowContent(uiState, context)
            }

        // action buttons row
        val status = connectionStatus.value
        val isActive = status == "ACTIVE"
        val isPending = status == "PENDING"
        // Any of these four exact strings counts as deleted, and each of them leads to the
        // re-register path below.
        val isDeleted =
            status == "DELETED" ||
                status == "REVOKED" ||
                status == "REJECTED" ||
                status == "INACTIVE"
        // Covers the exact string UNREACHABLE and any status that begins with ERROR, such as
        // "ERROR: timeout". The !isDeleted term keeps this flag exclusive of isDeleted.
        val isUnreachable = (status == "UNREACHABLE" || status?.startsWith("ERROR") == true) && !isDeleted
        // A null status means no check result yet. A non-null status that matches none of the
        // strings above, for example "UNKNOWN", sets no flag and gets the default styling.
        val notChecked = status == null

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
              // The first matching branch wins. Pending gets orange here, but the icon list has no
              // pending case, so pending shows Send.
              val buttonColor =
                  when {
                    isActive -> Color(0xFF2E7D32)
                    isPending -> Color(0xFFE65100)
                    isDeleted -> Color(0xFFC62828)
                    isUnreachable -> Color(0xFFD32F2F)
                    else -> AamaBluePrimary
                  }
              val buttonIcon =
                  when {
                    isActive -> Icons.Default.CheckCircle
                    isDeleted -> Icons.Default.DeleteOutline
                    isUnreachable -> Icons.Default.CloudOff
                    else -> Icons.Default.Send
                  }
              // The checking flag comes first, so while a check runs the label reads "Checking
              // connection..." even if the last status was ACTIVE. With no status yet, a non-blank
              // apiToken alone makes the label claim the device is connected. A blank token, or a
              // status outside every category, falls through to the connect prompt.
              val buttonText =
                  when {
                    isCheckingConnection.value -> "Checking connection..."
                    isActive -> "Connected ✓ — View Card"
                    isPending -> "Pending Approval"
                    isDeleted -> "Device Deleted — Re-register"
                    isUnreachable -> "Service Unreachable — Re-register"
                    notChecked && uiState.value.apiToken.isNotBlank() ->
                        "Device Connected ✓ — View Card"
                    else -> "Connect Device to Service"
                  }

              // Deleted and unreachable states go through resetAndReRegister, which receives the
              // navigation callback. Every other state, including active and pending, navigates
              // straight to registration. The button stays enabled while a check is running.
              Button(
                  onClick = {
                    if (isDeleted || isUnreachable) {
                      viewModel.resetAndReRegister(onNavigateToRegistration)
                    } else {
                      onNavigateToRegistration()
                    }
                  },
                  modifier = Modifier.weight(1f),
                  enabled = true,
                  shape = RoundedCornerShape(10.dp),
                  colors = ButtonDefaults.buttonColors(containerColor = buttonColor)) {
                    ConnectButtonContent(buttonIcon, buttonText, isCheckingConnection)
                  }
              // The view model calls this lambda with its result. The toast prints that result
              // with a "Server Response:" prefix, using the Context passed into this composable.
              Button(
                  onClick = {
                    viewModel.checkConnectionStatus { result ->
                      Toast.makeText(
                              context, "Server Response: $result", Toast.LENGTH_SHORT)
                          .show()
                    }
                  },
                  enabled = true,
                  shape = RoundedCornerShape(10.dp),
                  colors =
                      ButtonDefaults.buttonColors(
                          containerColor = MaterialTheme.colorScheme.surfaceVariant),
                  contentPadding =
                      PaddingValues(
                          horizontal = 12.dp, vertical = 8.dp)) {
                    ConnectDeviceLabel()
                  }
            }
      }
}

/*
 * Draws a rounded, shadowed status card on the dashboard with two tappable rows: server connection
 * state and subscription state. It is an extension on DashboardViewModel, so it reads the view
 * model's hasFcmToken and hasApiToken flags alongside the values the caller passes in. Each label
 * comes from a when chain where the first matching branch wins. The subscription colour is then
 * chosen from the finished label text. Tapping a row hands a route string to onNavigate, so the
 * caller decides how navigation happens.
 */
package com.zalbero.features.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.core.data.repository.DeviceRegistrationStatus
import com.zalbero.core.data.repository.RegistrationState
import com.zalbero.ui.navigation.Screen
import com.zalbero.ui.theme.AamaBluePrimary
import com.zalbero.ui.theme.ColorFailed

@Composable
internal fun DashboardViewModel.WelcomeHeaderSection(
    isDark: Boolean,
    isWebhookRunning: Boolean,
    isCloudConnected: Boolean,
    deviceStatus: String?,
    regState: RegistrationState,
    onNavigate: (String) -> Unit
) {
    // These text colours do not depend on isDark, because the card's gradient background is the
    // same light gradient in both themes, so dark text stays readable.
    val lightCardText = Color(0xFF121821)
    val lightCardMuted = Color(0xFF64748B)
    val statusShape = RoundedCornerShape(20.dp)
    val statusBgBrush = Brush.verticalGradient(
        colors = listOf(Color(0xFFFCFDFE), Color(0xFFF4F8FF), Color(0xFFEAF2FD))
    )
    val statusBorderBrush = Brush.verticalGradient(
        colors = listOf(Color(0xFFFFFFFF), Color(0xFFCBDDF7))
    )

    // Order matters: the shadow is applied before clip and with clip = false, so it draws outside
    // the card's outline. The later clip, background and border all use statusShape so their
    // corners line up.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .shadow(
                elevation = if (isDark) 10.dp else 6.dp,
                shape = statusShape,
                clip = false,
                ambientColor = (if (isDark) Color.Black else AamaBluePrimary).copy(alpha = if (isDark) 0.45f else 0.16f),
                spotColor = (if (isDark) Color.Black else AamaBluePrimary).copy(alpha = if (isDark) 0.45f else 0.18f),
            )
            .clip(statusShape)
            .background(brush = statusBgBrush, shape = statusShape)
            .border(BorderStroke(1.dp, statusBorderBrush), statusShape)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Branches are checked top to bottom. For example, webhook running but cloud not
            // connected gives "Running". Cloud connected with no webhook skips both webhook
            // branches and falls through to the hasFcmToken check.
            val serverStateLabel = when {
                isWebhookRunning && isCloudConnected -> "Connected"
                isWebhookRunning -> "Running"
                hasFcmToken -> "Ready"
                else -> "Offline"
            }
            // This chain mirrors the label chain branch for branch, so a new state must be added
            // to both or the label and colour will disagree.
            val serverStateColor = when {
                isWebhookRunning && isCloudConnected -> AamaBluePrimary
                isWebhookRunning -> Color(0xFF1976D2)
                hasFcmToken -> Color(0xFF0284C7)
                else -> Color(0xFFE65100)
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // The whole row, not just the label, is the tap target, and the 8dp clip
                        // keeps the ripple inside rounded corners.
                        onNavigate(Screen.WebhookScreen.route)
                    }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Connection to Server",
                    color = lightCardText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = serverStateLabel,
                    color = serverStateColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            HorizontalDivider(
                thickness = 0.7.dp,
                color = lightCardText.copy(alpha = 0.09f)
            )

            // ── Subscription ──
            //
            // deviceStatus — live push se aata hai (fast path)
            // regState.status — backend se fetch kiya hua registration status
            //
            // Logic:
            //   1. Agar live status DELETED/REVOKED hai → Inactive
            //   2. Agar live status ACTIVE/PENDING/REJECTED hai → wahi use karo
            //   3. Warna regState.status fallback, aur wo bhi na mile to API token ke hisaab se
            //
            // Priority: live status > registration status > fallback
            val subscriptionLabel: String
            val subscriptionColor: Color

            // Upper-casing makes the match case-insensitive, so "active" and "Active" both hit the
            // ACTIVE branch. A null deviceStatus stays null and goes to the fallback branch.
            val socketUpper = deviceStatus?.uppercase()

            // Any live value not listed here, including unknown strings, is treated like a missing
            // live status and falls back to regState.
            subscriptionLabel = when (socketUpper) {
                "ACTIVE"              -> "Active"
                "PENDING"        -> "Pending"
                "REJECTED"            -> "Rejected"
                "REVOKED","DELETED" -> "Inactive"
                else -> {
                    when (regState.status) {
                        DeviceRegistrationStatus.ACTIVE -> "Active"
                        DeviceRegistrationStatus.PENDING -> "Pending"
                        DeviceRegistrationStatus.REJECTED -> "Rejected"
                        else -> {
                            // This branch is reached for any registration status other than
                            // ACTIVE, PENDING or REJECTED. In that case only the presence of an
                            // API token decides between "Active" and "Unregistered".
                            if (hasApiToken) "Active" else "Unregistered"
                        }
                    }
                }
            }


            // The colour is keyed on the exact label text. If a label string above is renamed
            // without changing it here, that state silently drops to the muted else colour.
            // Rejected and Inactive deliberately share ColorFailed.
            subscriptionColor = when (subscriptionLabel) {
                "Active"       -> AamaBluePrimary
                "Pending"      -> Color(0xFFE65100)
                "Rejected"     -> ColorFailed
                "Inactive"     -> ColorFailed
                "Unregistered" -> lightCardMuted
                else           -> lightCardMuted
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // Passes tab index 1 to the Settings route, so the tap opens Settings on
                        // that tab rather than its default one.
                        onNavigate(Screen.Settings.routeWithTab(1))
                    }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Subscription",
                    color = lightCardText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = subscriptionLabel,
                    color = subscriptionColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

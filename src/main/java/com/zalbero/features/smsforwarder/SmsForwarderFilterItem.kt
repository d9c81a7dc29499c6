/*
 * Draws the filter card for a forwarding rule as an item in a lazy list. Every edit is written
 * straight into the three MutableState holders passed in by the caller, so the caller owns the
 * values and sees each change. When notifications are the only source, the sender input becomes an
 * app picker, with a warning banner if this app is not an enabled notification listener. For any
 * other mix of sources, a free-text sender field is shown. The two message-text fields always
 * appear, and no filtering happens here.
 */
package com.zalbero.features.smsforwarder

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

/**
 * Keeps no state of its own apart from the remembered listener check, so recomposing with the same
 * holders shows the same values.
 */
@Composable
fun LazyItemScope.SmsForwarderFilterItem(
    srcNotification: Boolean,
    srcIncoming: Boolean,
    srcOutgoing: Boolean,
    context: Context,
    filterSender: MutableState<String>,
    filterContains: MutableState<String>,
    filterNotContains: MutableState<String>
) {
    Card(
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Filter Conditions", fontWeight = FontWeight.SemiBold)

        // The picker path needs notifications on and both SMS directions off. For example,
        // notification plus incoming falls to the free-text sender field.
        if (srcNotification && !srcIncoming && !srcOutgoing) {
            // Check if notification listener is enabled, again each time the screen resumes (the
            // banner sends the user to Settings to enable it).
            val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
            // Keyed on the lifecycle state, so the secure-settings lookup runs again whenever that
            // state changes, not on every recomposition. Any exception counts as disabled, which
            // shows the banner.
            val isListenerEnabled = remember(lifecycleState) {
                try {
                    val flat = Settings.Secure.getString(
                        context.contentResolver, "enabled_notification_listeners")
                    // The setting is a single flattened string of listener component names, so
                    // this is a substring test against the package name. A null setting means no
                    // listeners are enabled.
                    flat != null && flat.contains(context.packageName)
                } catch(e: Exception) { false }
            }
            // The banner appears only while the check is false. Once the user enables access and
            // returns, the new lifecycle state reruns the check and hides it.
            if (!isListenerEnabled) {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Opens the system screen where listener access is granted. This app
                        // cannot grant that access itself.
                        context.startActivity(Intent(
                            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    },
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha=0.8f)
                ) {
                    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Warning, null, Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onErrorContainer)
                        Text("Notification Listener not enabled. Tap to enable in Settings.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer)
                    }
                }
            }

            // App picker for notification source
            NotificationAppPicker(
                selected = filterSender.value,
                onSelect = { filterSender.value = it },
                context = context
            )
        } else {
            // Each keystroke replaces filterSender in full. Splitting on commas and matching
            // exactly are left to whatever reads the value, as the placeholder describes.
            OutlinedTextField(
                value = filterSender.value,
                onValueChange = { filterSender.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Sender / App Package ID") },
                placeholder = { Text("Exact match (comma-separated: 876,+10000000000)") },
                leadingIcon = { Icon(Icons.Rounded.PersonSearch, null) },
                singleLine = true
            )
        }

        // Sits outside the source branch, so it shows for every source. Its two minimum lines give
        // room for a longer keyword list than the exclusion field below.
        OutlinedTextField(
            value = filterContains.value,
            onValueChange = { filterContains.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message Contains") },
            placeholder = { Text("Must include any of these (comma-separated)") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            supportingText = { Text("Case-insensitive. Leave blank to forward all.") },
            singleLine = false, maxLines = 3, minLines = 2
        )

        // Same editing pattern as the contains field, but it starts at one line. A blank value is
        // described to the user as blocking nothing.
        OutlinedTextField(
            value = filterNotContains.value,
            onValueChange = { filterNotContains.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message Does Not Contain") },
            placeholder = { Text("Block if any match (comma-separated)") },
            leadingIcon = { Icon(Icons.Rounded.SearchOff, null) },
            supportingText = { Text("Case-insensitive. Leave blank to block nothing.") },
            singleLine = false, maxLines = 3, minLines = 1
        )
        }
    }
}

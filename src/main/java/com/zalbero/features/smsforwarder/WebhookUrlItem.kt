/*
 * Text field for the webhook URL whose value and error state are held by the caller. It shows
 * whatever urlError says and reports edits through the two callbacks, and it does no URL checking
 * of its own.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun WebhookUrlItem(
    webhookUrl: String,
    urlError:   Boolean,
    onUrlChange: (String) -> Unit,
    onUrlErrorChange: (Boolean) -> Unit
) {
    OutlinedTextField(
        value         = webhookUrl,
        onValueChange = {
            onUrlChange(it)
            onUrlErrorChange(false)
        },
        label         = { Text("Webhook URL") },
        placeholder   = { Text("https://your-server.example/webhook") },
        leadingIcon   = { Icon(Icons.Default.Link, null) },
        supportingText = if (urlError) ({ Text("Enter a valid HTTP or HTTPS URL.") }) else null,
        isError       = urlError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine    = true,
        modifier      = Modifier.fillMaxWidth()
    )
}

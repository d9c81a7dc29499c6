package com.zalbero.features.webhook

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Puts [text] on the clipboard and confirms with a short "<label> copied" toast. */
internal fun webhookScreenCopy(clipboard: ClipboardManager, context: Context, text: String, label: String) {
    clipboard.setText(AnnotatedString(text))
    Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
}

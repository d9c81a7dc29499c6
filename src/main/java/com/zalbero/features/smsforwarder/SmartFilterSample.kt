package com.zalbero.features.smsforwarder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import com.zalbero.core.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A recent message offered by the smart picker; tapping it fills the filter fields. */
data class SmartFilterSample(
    val source: String,
    val sender: String,
    val body: String,
    val packageName: String = "",
)

private const val SAMPLES_PER_SOURCE = 20

/**
 * Recent messages from the chosen sources: the SMS inbox and sent box (needs READ_SMS; without it
 * those sources give nothing) and the captured notification log.
 */
suspend fun loadSmartFilterSamples(
    context: Context,
    incoming: Boolean,
    outgoing: Boolean,
    notification: Boolean,
): List<SmartFilterSample> = withContext(Dispatchers.IO) {
    val samples = mutableListOf<SmartFilterSample>()
    val canReadSms = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
        PackageManager.PERMISSION_GRANTED
    if (incoming && canReadSms) samples += readSmsBox(context, "content://sms/inbox", "INBOX")
    if (outgoing && canReadSms) samples += readSmsBox(context, "content://sms/sent", "SENT")
    if (notification) {
        samples += runCatching {
            AppDatabase.getInstance(context).notificationLogDao().getAllOnce()
                .take(SAMPLES_PER_SOURCE)
                .map {
                    SmartFilterSample(
                        source = "NOTIF",
                        sender = it.appLabel.ifBlank { it.packageName },
                        body = if (it.title.isBlank()) it.body else "${it.title}: ${it.body}",
                        packageName = it.packageName,
                    )
                }
        }.getOrDefault(emptyList())
    }
    samples
}

private fun readSmsBox(context: Context, uri: String, label: String): List<SmartFilterSample> = try {
    context.contentResolver.query(Uri.parse(uri), arrayOf("address", "body"), null, null, "date DESC")
        ?.use { c ->
            val out = mutableListOf<SmartFilterSample>()
            while (c.moveToNext() && out.size < SAMPLES_PER_SOURCE) {
                out += SmartFilterSample(label, c.getString(0).orEmpty(), c.getString(1).orEmpty())
            }
            out
        } ?: emptyList()
} catch (e: Exception) {
    emptyList()
}

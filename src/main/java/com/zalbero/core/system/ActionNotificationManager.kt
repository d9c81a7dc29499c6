/*
 * Posts one status notification per executed action, keyed by the action's ID. Each call checks
 * the notification permission on API 33 and above, then reads the sound preference from
 * SecureStorage. It makes sure both channels exist and picks the sound or silent one. It then
 * builds the title and body text, a tap intent back to MainActivity, and the notification itself.
 * Exceptions are caught and logged, so callers get no failure signal.
 */
package com.zalbero.core.system

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalbero.MainActivity
import com.zalbero.R
import com.zalbero.core.security.SecureStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

private const val TAG = "ActionNotificationMgr"

@Singleton
class ActionNotificationManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureStorage: SecureStorage
) {

    /**
     * The sound preference chooses between two fixed channels per notification; no existing
     * channel is ever modified.
     */
    companion object {
        const val CHANNEL_ID_SILENT = "action_executions_silent"
        const val CHANNEL_ID_SOUND = "action_executions_sound"
    }

    /**
     * Built once on first use and shared by the sound channel and builder.setSound, so both
     * reference the same bundled chime.
     */
    private val webhookSoundUri: Uri by lazy {
        Uri.parse("android.resource://${context.packageName}/${R.raw.webhook_trigger}")
    }

    /**
     * statusLabel defaults from isSuccess; number, amount and message are optional, and each is
     * left out of the text when blank.
     */
    fun notifyActionResult(
        actionId: String,
        actionTitle: String,
        sourceLabel: String,
        isSuccess: Boolean,
        statusLabel: String = if (isSuccess) "Completed" else "Failed",
        number: String = "",
        amount: String = "",
        message: String = ""
    ) {
        try {
            // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; below that no check
            // is made, and a missing grant ends the call after a debug log.
            if (Build.VERSION.SDK_INT >= 33) {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    Log.d(TAG, "POST_NOTIFICATIONS permission not granted; skipping action alert")
                    return
                }
            }

            // Read on every call, so a changed preference applies to the next notification without
            // touching the channels.
            val soundEnabled = secureStorage.isWebhookSoundEnabled
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ensureChannels(nm)

            val channelId = if (soundEnabled) CHANNEL_ID_SOUND else CHANNEL_ID_SILENT

            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("actionId", actionId)
            }
            // The request code matches the notification id, so a repeat for the same actionId
            // updates this PendingIntent's extras through FLAG_UPDATE_CURRENT instead of creating
            // a second one.
            val pendingIntent = PendingIntent.getActivity(
                context,
                ("action_$actionId").hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val icon = if (isSuccess) "✓" else "✗"
            val title = "$icon $actionTitle • $statusLabel"

            // Example: sourceLabel "SMS", number "0712", amount "", message " done " gives "[SMS]
            // • To: 0712\ndone"; with every part blank the text becomes "Execution Completed".
            val infoLines = mutableListOf<String>()
            if (sourceLabel.isNotBlank()) infoLines.add("[$sourceLabel]")
            if (number.isNotBlank()) infoLines.add("To: $number")
            if (amount.isNotBlank()) infoLines.add("Amt: $amount")

            val summaryParts = infoLines.joinToString(" • ")
            val notificationContent = buildString {
                if (summaryParts.isNotBlank()) {
                    append(summaryParts)
                }
                if (message.isNotBlank()) {
                    // A newline is added only when a summary precedes the message, so a lone
                    // message has no leading break.
                    if (isNotEmpty()) append("\n")
                    append(message.trim())
                }
                if (isEmpty()) {
                    append("Execution $statusLabel")
                }
            }

            // A failed decode only leaves out the large icon instead of dropping the whole
            // notification.
            val logoBitmap: Bitmap? = try {
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_logo)
            } catch (_: Throwable) {
                null
            }

            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(if (isSuccess) android.R.drawable.ic_dialog_info else android.R.drawable.ic_dialog_alert)
                .apply {
                    if (logoBitmap != null) {
                        setLargeIcon(logoBitmap)
                    }
                }
                .setContentTitle(title)
                .setContentText(notificationContent.replace('\n', ' '))
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationContent))
                .setPriority(if (soundEnabled) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            // On the silent path setSilent suppresses sound and vibration for this notification as
            // well.
            if (soundEnabled) {
                builder.setSound(webhookSoundUri)
            } else {
                builder.setSilent(true)
            }

            // The same actionId always yields the same id, so a later result replaces the earlier
            // notification.
            nm.notify(("action_$actionId").hashCode(), builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to post action notification: ${e.message}")
        }
    }

    /**
     * Creates each channel only when it is absent, so an existing channel keeps the name,
     * importance and sound it was first created with.
     */
    private fun ensureChannels(nm: NotificationManager) {
        if (nm.getNotificationChannel(CHANNEL_ID_SOUND) == null) {
            val audioAttrs = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val soundChannel = NotificationChannel(
                CHANNEL_ID_SOUND,
                "Executed Actions (Sound Alert)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Executed action alerts with custom sound chime"
                setSound(webhookSoundUri, audioAttrs)
                enableVibration(true)
            }
            nm.createNotificationChannel(soundChannel)
        }

        if (nm.getNotificationChannel(CHANNEL_ID_SILENT) == null) {
            val silentChannel = NotificationChannel(
                CHANNEL_ID_SILENT,
                "Executed Actions (Silent)",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Executed action notifications when sound alert is muted"
                // A null sound and disabled vibration keep this channel quiet regardless of
                // per-notification flags.
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(silentChannel)
        }
    }
}

package com.zalbero.features.notifications

private const val TAG = "NotificationCatcher"
private const val SOURCE_NOTIFICATION = "NOTIFICATION"

/**
 * All durations are in milliseconds. Dedup tracking is capped at 200 entries.
 */
private const val CALL_COOLDOWN_MS = 60_000L
private const val SAME_SIG_COOLDOWN_MS = 300_000L   // 5 min
private const val RAPID_DUP_MS = 4_000L
private const val MAX_DEDUP_ENTRIES = 200

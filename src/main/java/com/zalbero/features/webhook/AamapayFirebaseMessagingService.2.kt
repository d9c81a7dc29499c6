package com.zalbero.features.webhook

/**
 * Private to this file, so the same name in AamapayTaskSync.kt doesn't clash.
 */
private const val TAG = "AamapayFCM"

package com.zalbero.features.webhook

/**
 * Private to this file, so it can coexist with the other TAG in this package.
 */
private const val TAG = "AamapayTaskSync"

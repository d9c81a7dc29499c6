package com.zalbero.core.data.repository

/**
 * Log tag for this file; private, so it stays file-scoped.
 */
private const val TAG = "DeviceRegRepo"

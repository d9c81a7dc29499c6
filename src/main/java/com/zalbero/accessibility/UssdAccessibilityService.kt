package com.zalbero.accessibility

/**
 * Log tag of 20 characters, within Android's 23-character tag limit.
 */
private const val TAG = "UssdAccessibilitySvc"

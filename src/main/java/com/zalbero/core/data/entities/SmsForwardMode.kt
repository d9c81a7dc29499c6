package com.zalbero.core.data.entities

/**
 * Forwarding mode is either ALL or FILTER; no other exists.
 */
enum class SmsForwardMode { ALL, FILTER }

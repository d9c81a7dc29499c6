package com.zalbero.core.data.entities

/**
 * PENDING is the status a new SmsForwardLogEntity gets by default.
 */
enum class SmsForwardStatus { PENDING, SUCCESS, FAILED, SKIPPED }

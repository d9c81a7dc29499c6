package com.zalbero.core.ussd

/** Outcome of matching a response against a flow's keywords. */
enum class DetectionResult { SUCCESS, FAILED, UNKNOWN }

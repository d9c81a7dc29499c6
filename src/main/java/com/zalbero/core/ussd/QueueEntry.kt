package com.zalbero.core.ussd

/** A job waiting in (or running from) the [UssdQueue], as the queue screen lists it. */
data class QueueEntry(
    val jobId: String,
    val flowName: String,
    val source: String,
)

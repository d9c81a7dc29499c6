package com.zalbero.core.ussd

/**
 * Structured log entry for a single USSD step execution.
 *
 * @property stepIndex   Index of the step within the flow.
 * @property sent        The USSD code that was sent.
 * @property response    The response text received for this step.
 * @property durationMs  Duration of the step in milliseconds.
 */
data class UssdStepLog(
    val stepIndex:  Int,
    val sent:       String,
    val response:   String,
    val durationMs: Long,
)

/*
 * Models the possible results of a call as a sealed hierarchy, so an exhaustive `when` must handle
 * success, failure, an unknown timeout and a suspected result.
 */
package com.zalbero.core.n8n

/**
 * Covariant T lets the three non-success cases, typed with Nothing, stand for an outcome of any
 * data type.
 */
sealed class N8nCallOutcome<out T> {
    data class Success<T>(
        val data: T,
        val fromCache: Boolean = false,
        val requestId: String = "",
    ) : N8nCallOutcome<T>()

    /**
     * A failure counts as retryable unless the caller passes false explicitly.
     */
    data class Failure(
        val code: String,
        val message: String,
        val requestId: String = "",
        val retryable: Boolean = true,
    ) : N8nCallOutcome<Nothing>()

    data class TimeoutUnknown(
        val message: String,
        val requestId: String,
    ) : N8nCallOutcome<Nothing>()

    data class Suspected(
        val reason: String,
        val requestId: String,
        val rawJson: String = "",
    ) : N8nCallOutcome<Nothing>()
}

/*
 * These are the ways a USSD run can end: success, failure, timeout or dry run. Every case except
 * `DryRun` carries the step logs.
 */
package com.zalbero.core.ussd

sealed class UssdResult {
    data class Success(
        val finalResponse: String,
        val logs: List<UssdStepLog>,
    ) : UssdResult()

    data class Failed(
        val reason: String,
        val logs: List<UssdStepLog>,
    ) : UssdResult()

    data class TimedOut(
        val logs: List<UssdStepLog>,
        val lastStep: Int,
    ) : UssdResult()

    data class DryRun(val resolvedCode: String) : UssdResult()
}

/*
 * Carries an account check outcome, the matched user and the raw JSON.
 */
package com.zalbero.core.n8n

data class BettingAccountCheckResult(
    val ok: Boolean,
    val suspected: Boolean,
    val userId: Long,
    val userName: String,
    val userToken: String?,
    val rawJson: String
)

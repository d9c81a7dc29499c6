/*
 * Account check outcome: ok flag, code, status, account, user, raw JSON.
 */
package com.zalbero.core.n8n

data class MobileAccountCheckResult(
    val ok: Boolean,
    val resultCode: Int,
    val status: String,
    val accountId: String,
    val userName: String,
    val rawJson: String
)

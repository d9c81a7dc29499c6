package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.system.ActionNotificationManager
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val actionNotificationManager: ActionNotificationManager
) {
    /**
     * Writes the new status, message and response of a cached transaction.
     * Once the status is final (not PENDING), an action notification is sent.
     */
    private suspend fun updateTransactionStatus(
        requestId: String,
        status: N8nTransactionStatus,
        message: String,
        responseJson: String = ""
    ) {
        // An unknown requestId is ignored. Nothing is written and no notification is sent.
        val existing = n8nCacheDao.getTransactionByRequestId(requestId) ?: return
        // A blank responseJson keeps the stored response, so status-only updates don't erase an
        // earlier body. updatedAt is always refreshed.
        n8nCacheDao.upsertTransaction(
            existing.copy(
                status = status.name,
                message = message,
                responseJson = responseJson.ifBlank { existing.responseJson },
                updatedAt = System.currentTimeMillis()
            )
        )
        
        // Notify on final status (not PENDING)
        if (status != N8nTransactionStatus.PENDING) {
            // Only SUCCESS counts as success. Every other non-PENDING status is reported as a
            // failure.
            val isSuccess = status == N8nTransactionStatus.SUCCESS
            // An amount of zero or below is sent as an empty string, and a blank account falls
            // back to the payment code.
            actionNotificationManager.notifyActionResult(
                actionId = "n8n_$requestId",
                actionTitle = "${existing.currencyCode} ${existing.orderType.replaceFirstChar { it.uppercase() }}",
                appName = if (existing.paymentMethod == "betting_app") "Mobcash" else "n8n Gateway",
                accountStatus = isSuccess,
                statusText = status.name,
                phoneOrAccount = existing.accountOrPhone.ifBlank { existing.paymentCode },
                amount = if (existing.amount > 0) existing.amount.toString() else "",
                message = message
            )
        }
    }

    /**
     * Classification of an HTTP dispatch result.
     */
    private sealed class HttpOutcome {
        data class Success(
            val httpCode: Int,
            val body: String,
            val requestId: String,
            val paymentCodeMatched: Boolean
        ) : HttpOutcome()
        data class Timeout(val requestId: String) : HttpOutcome()
        data class Error(
            val code: String,
            val message: String,
            val requestId: String,
            val retryable: Boolean
        ) : HttpOutcome()
    }
}

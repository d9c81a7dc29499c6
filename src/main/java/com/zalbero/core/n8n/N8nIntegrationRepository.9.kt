package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.system.ActionNotificationManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val sessionStore: MobcashSessionStore,
    private val n8nCacheDao: N8nCacheDao,
    private val actionNotificationManager: ActionNotificationManager
) {

    /**
     * Betting withdrawal: posts the withdrawal code to the betting webhook, records the
     * transaction, refreshes the stored session and notifies on success.
     */
    suspend fun processBettingWithdrawal(
        providerId: String,
        withdrawalCode: String,
        providerName: String = providerId,
        customerId: Long = 0L
    ): N8nCallOutcome<BettingWithdrawalResult> = withContext(Dispatchers.IO) {
        val config = sessionStore.getWebhookConfig()
        // A blank URL returns before any row is recorded, so nothing pending is left behind.
        if (config.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first")
        }
        val (session, ctx) = buildContextForProvider(providerId, providerName)
        val currency = session.currencyCode
        // The trimmed code is the payload value, the call reference and the phone field of the
        // cache row.
        val claimed = withdrawalCode.trim()
        val payload = N8nRequestBuilder.buildBettingWithdrawalJson(ctx, customerId, claimed)
        val requestId = UUID.randomUUID().toString()

        // The pending row is written before the webhook call, so a crash or timeout still leaves a
        // record under this requestId. Every later status update and the final upsert reuse that
        // same requestId.
        recordPendingTransaction(
            requestId = requestId,
            target = N8nTarget.BETTING_WITHDRAWAL.wireValue,
            flowType = N8nFlowType.BETTING_WITHDRAWAL,
            currencyCode = currency,
            paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
            accountType = "withdrawal",
            customerId = customerId,
            phone = claimed,
            requestJson = payload
        )

        val http = executeN8nCall(
            url = config.bettingWebhookUrl,
            requestJson = payload,
            flowType = N8nFlowType.BETTING_WITHDRAWAL,
            config = config,
            reference = claimed,
            isRetry = false,
            requestId = requestId
        )

        when (http) {
            is HttpOutcome.Timeout -> {
                // A timeout does not prove failure, because the provider may already have paid
                // out. Marking it TIMEOUT_UNKNOWN tells the caller to check history before
                // retrying.
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Betting withdrawal timed out after 30s; check provider before retrying")
                return@withContext N8nCallOutcome.TimeoutUnknown("Betting withdrawal timed out — check history before retrying", requestId = requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, http.message)
                return@withContext N8nCallOutcome.Failure(http.code, http.message, requestId, retryable = http.retryable)
            }
            is HttpOutcome.Success -> {
                val parsed = N8nResponseParser.parseBettingWithdrawal(http.body, http.httpCode)
                // Suspected is checked before ok, so a flagged response is never treated as
                // success even when ok is also set.
                if (parsed.suspected) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.SUSPECTED, "Suspected betting withdrawal", http.body)
                    return@withContext N8nCallOutcome.Suspected("Flagged suspected by provider", requestId, http.body)
                }
                if (!parsed.ok) {
                    val msg = parsed.message.ifBlank { "Withdrawal rejected" }
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, msg, http.body)
                    return@withContext N8nCallOutcome.Failure("BETTING_WITHDRAWAL_REJECTED", msg, requestId, retryable = false)
                }
                // Only check for an already used ID when the provider returned one
                val dup = parsed.transactionId.isNotBlank() || parsed.operationId.isNotBlank()
                val isDup = if (!dup) false else {
                    // Any earlier match on the transaction or operation ID means this withdrawal
                    // was already handled, so it is rejected as not retryable.
                    n8nCacheDao.countExistingSuccessfulId(parsed.transactionId, "", parsed.operationId) > 0
                }
                if (isDup) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, "Duplicate withdrawal ID rejected", http.body)
                    return@withContext N8nCallOutcome.Failure("DUPLICATE_TXN", "Withdrawal transaction already processed", requestId, retryable = false)
                }

                // One timestamp is shared by the cached row and lastGoodSyncAt.
                val now = System.currentTimeMillis()
                // This overwrites the pending row with the same requestId. The stored request has
                // credentials redacted.
                n8nCacheDao.upsertTransaction(
                    N8nTransactionCacheEntity(
                        requestId = requestId,
                        target = N8nTarget.BETTING_WITHDRAWAL.wireValue,
                        flowType = "BETTING_WITHDRAWAL",
                        currencyCode = currency,
                        paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                        accountType = "withdrawal",
                        customerId = customerId,
                        transactionId = parsed.transactionId,
                        operationId = parsed.operationId,
                        status = "SUCCESS",
                        message = parsed.message.ifBlank { "Withdrawal completed" },
                        balance = parsed.balance,
                        prepaidBalance = parsed.prepaidBalance,
                        recipientName = parsed.recipientName,
                        amount = parsed.amount,
                        phone = claimed,
                        requestJson = redactCredentialsForDbCache(payload),
                        responseJson = http.body,
                        updatedAt = now
                    )
                )

                // Token and cookies change only when the response carries a non-blank value.
                // Otherwise the stored session stays in place, so a reply without them keeps the
                // existing login.
                val rotatedToken = parsed.sessionToken?.takeIf { it.isNotBlank() } ?: session.sessionToken
                val rotatedCookies = parsed.sessionCookiesJson?.takeIf { it.isNotBlank() } ?: session.sessionCookiesJson
                val newSession = session.copy(
                    sessionToken = rotatedToken,
                    sessionCookiesJson = rotatedCookies,
                    lastBalance = parsed.balance ?: session.lastBalance,
                    lastPrepaidBalance = parsed.prepaidBalance ?: session.lastPrepaidBalance,
                    lastGoodSyncAt = now
                )
                // The betting session store is updated first, and Room then mirrors the same
                // session.
                sessionStore.upsertBettingSession(newSession)
                syncSessionToRoom(newSession, providerName)

                // Notify on success
                actionNotificationManager.notifyActionResult(
                    id = "n8n_$requestId",
                    actionTitle = "$currency Withdraw",
                    currency = "Mobcash",
                    success = true,
                    statusText = "Completed",
                    phone = claimed,
                    amount = if (parsed.amount > 0) parsed.amount.toString() else "",
                    message = parsed.message.ifBlank { "Withdrawal completed" }
                )

                // duplicate is always false here because duplicates have already returned as
                // Failure.
                return@withContext N8nCallOutcome.Success(parsed, duplicate = false, requestId = requestId)
            }
        }
    }
}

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
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore,
    private val actionNotificationManager: ActionNotificationManager
) {

    // Sends a betting deposit to the n8n webhook and records the outcome in the
    // transaction cache and the session store.
    suspend fun processBettingDeposit(
        providerId: String,
        playerId: String,
        amount: Double,
        providerName: String,
        customerId: Long
    ): N8nCallOutcome<BettingDepositResult> = withContext(Dispatchers.IO) {
        val cfg = sessionStore.getWebhookConfig()
        // This returns before any cache row or requestId exists, so nothing is recorded for a
        // missing URL.
        if (cfg.bettingWebhookUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure(
                "MISSING_WEBHOOK_URL", "Set your n8n Betting Webhook URL in the Setup tab first"
            )
        }
        val (session, context) = buildContextForProvider(providerId, providerName)
        val currencyCode = session.currencyCode
        // The trimmed id is used in the request body, the cache rows and the notification, so all
        // of them agree.
        val cid = playerId.trim()
        val body = N8nRequestBuilder.buildBettingDepositJson(context, customerId, cid, amount)
        val requestId = UUID.randomUUID().toString()
        // The pending row is written before the HTTP call, so a timeout or crash mid-call still
        // leaves a record keyed by this requestId that later status updates can find.
        recordPendingTransaction(
            requestId = requestId,
            targetType = N8nTarget.BETTING_DEPOSIT.wireValue,
            flowType = N8nFlowType.BETTING_DEPOSIT,
            currencyCode = currencyCode,
            paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
            transactionType = "deposit",
            customerId = customerId,
            playerId = cid,
            amount = amount,
            requestJson = body
        )

        when (val http = executeN8nCall(cfg.bettingWebhookUrl, body, N8nFlowType.BETTING_DEPOSIT, cfg, isRetry = false, requestId = requestId)) {
            is HttpOutcome.Timeout -> {
                // A timeout is recorded as unknown rather than failed because the deposit may
                // still have gone through on the provider side. Retrying blindly could credit the
                // player twice.
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, message = "Betting deposit timed out after 90s; check provider before retrying")
                N8nCallOutcome.TimeoutUnknown("Betting deposit timed out — verify history before retrying", requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, message = http.message)
                N8nCallOutcome.Failure(http.code, http.message, requestId, http.retryable)
            }
            is HttpOutcome.Success -> {
                val parsed = N8nResponseParser.parseBettingDeposit(http.body, http.httpCode, http.paymentCodeMatched)
                // Suspected is tested before ok, so a response flagged suspected is never treated
                // as a success even if it also reports ok.
                if (parsed.suspected) {
                    updateTransactionStatus(requestId, N8nTransactionStatus.SUSPECTED, message = "Suspected deposit response", responseJson = http.body)
                    N8nCallOutcome.Suspected(
                        "Flagged suspected by provider",
                        requestId,
                        responseJson = http.body
                    )
                } else if (!parsed.ok) {
                    val code = if (parsed.invalidCode908) "INVALID_CODE_908" else "BETTING_DEPOSIT_REJECTED"
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, message = parsed.message.ifBlank { code }, responseJson = http.body)
                    // Rejections are marked non-retryable, so the caller does not resend the same
                    // deposit.
                    N8nCallOutcome.Failure(code, parsed.message.ifBlank { "Deposit rejected" }, requestId, false)
                } else {
                    // Reject a response whose transaction or operation id was already recorded as successful
                    val transactionIdRequired = parsed.transactionId.isNotBlank() || parsed.operationId.isNotBlank()
                    // The duplicate check runs only when the response carries a transaction or
                    // operation id. A success with neither id is accepted without the check.
                    val dup = if (transactionIdRequired) {
                        n8nCacheDao.countExistingSuccessfulId(parsed.transactionId, "", parsed.operationId) > 0
                    } else {
                        false
                    }
                    if (dup) {
                        updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, message = "Duplicate TransactionId/OperationId rejected", responseJson = http.body)
                        N8nCallOutcome.Failure(
                            "DUPLICATE_TXN",
                            "Transaction/Operation ID already processed",
                            requestId,
                            false
                        )
                    } else {
                        // The amount the provider reports wins when positive. A zero or negative
                        // parsed amount falls back to the requested one, e.g. parsed 0.0 with
                        // request 500.0 records 500.0.
                        val declaredAmount = if (parsed.amount > 0) parsed.amount else amount
                        val now = System.currentTimeMillis()
                        // The success row overwrites the pending row with the same requestId. It
                        // stores the request body with credentials redacted.
                        n8nCacheDao.upsertTransaction(
                            N8nTransactionCacheEntity(
                                requestId = requestId,
                                targetType = N8nTarget.BETTING_DEPOSIT.wireValue,
                                flowType = N8nFlowType.BETTING_DEPOSIT.name,
                                currencyCode = currencyCode,
                                paymentMethod = N8nPaymentMethod.BETTING_APP.wireValue,
                                transactionType = "deposit",
                                customerId = customerId,
                                playerId = cid,
                                amount = declaredAmount,
                                transactionId = parsed.transactionId,
                                operationId = parsed.operationId,
                                status = "SUCCESS",
                                message = parsed.message.ifBlank { "Deposit completed" },
                                balance = parsed.balance,
                                prepaidBalance = parsed.prepaidBalance,
                                requestJson = redactCredentialsForDbCache(body),
                                responseJson = http.body,
                                updatedAt = now
                            )
                        )
                        // Fields the response omits or leaves blank keep their previous session
                        // values, so a reply without a token does not erase a working token.
                        val mergedSession = session.copy(
                            lastBalance = parsed.balance ?: session.lastBalance,
                            lastPrepaidBalance = parsed.prepaidBalance ?: session.lastPrepaidBalance,
                            sessionToken = parsed.sessionToken?.takeIf { it.isNotBlank() } ?: session.sessionToken,
                            sessionCookiesJson = parsed.sessionCookiesJson?.takeIf { it.isNotBlank() } ?: session.sessionCookiesJson,
                            updatedAt = now
                        )
                        // The merged session is saved to the store before it is synced, so both
                        // hold the same values.
                        sessionStore.upsertBettingSession(mergedSession)
                        syncSessionToRoom(session = mergedSession, providerName = providerName)
                        
                        actionNotificationManager.notifyActionResult(
                            referenceId = "n8n_$requestId",
                            flowName = "$currencyCode Deposit",
                            targetApp = "Mobcash",
                            isSuccess = true,
                            finalStatus = "Completed",
                            accountNumber = cid,
                            amount = declaredAmount.toString(),
                            rawResponse = parsed.message.ifBlank { "Deposit completed" }
                        )

                        N8nCallOutcome.Success(parsed, false, requestId)
                    }
                }
            }
        }
    }
}

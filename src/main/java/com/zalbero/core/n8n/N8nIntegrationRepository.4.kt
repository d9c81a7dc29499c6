package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionStore
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class N8nIntegrationRepository @Inject constructor(
    private val n8nCacheDao: N8nCacheDao,
    private val sessionStore: MobcashSessionStore
) {

    suspend fun processMobileWithdrawal(
        phone: String, currencyCode: String, amount: Double, dialCode: String, customerId: Long
    ): N8nCallOutcome<MobileWithdrawalResult> = withContext(Dispatchers.IO) {
        val config = sessionStore.getWebhookConfig()
        val withdrawalUrl = config.withdrawalWebhookUrl
        // Returns before any cache row exists, so a missing URL leaves no pending transaction.
        if (withdrawalUrl.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Withdrawal n8n webhook URL not configured")
        }

        // Trimming and uppercasing make " usd" and "USD" pick the same session and cache rows.
        val code = currencyCode.trim().uppercase()
        val normPhone = N8nNormalizers.normalizeSomaliPhone(phone)
        val session = sessionStore.getHouseSession(code)
        // With no house session for this currency, the request still goes out with empty
        // credentials.
        val creds = session?.toMobileSetupCredentials() ?: MobileSetupCredentials()

        val reqJson = N8nRequestBuilder.buildMobileWithdrawalJson(
            customerId, code, amount, normPhone, dialCode, creds
        )

        // The pending row is written before the HTTP call, so a crash or timeout still leaves a
        // record under this requestId, which is also passed to the call.
        val requestId = UUID.randomUUID().toString()
        recordPendingTransaction(
            requestId, N8nTarget.WITHDRAWAL.wireValue, N8nFlowType.MOBILE_WITHDRAWAL, code, N8nPaymentMethod.MOBILE_MONEY.wireValue,
            "withdrawal", customerId, normPhone, amount, requestJson = reqJson
        )

        val httpOut = executeN8nCall(
            withdrawalUrl, reqJson, N8nFlowType.MOBILE_WITHDRAWAL, config,
            moneyMoving = true, idempotent = true, requestId = requestId
        )

        when (httpOut) {
            is HttpOutcome.Success -> {
                val parsedResult = runCatching { N8nResponseParser.parseMobileWithdrawal(httpOut.body) }
                parsedResult.onFailure {
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, "Parse error: ${it.message}", httpOut.body)
                    // Parse failures are reported as not retryable, even though the provider
                    // already answered.
                    return@withContext N8nCallOutcome.Failure("PARSE_ERROR", "Invalid withdrawal response", requestId, false)
                }
                val parsed = parsedResult.getOrThrow()
                
                if (!parsed.ok) {
                    val msg = parsed.replyMessage.ifBlank { "Provider declined" }
                    updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, msg, httpOut.body)
                    return@withContext N8nCallOutcome.Failure(
                        "PROVIDER_DECLINED", parsed.replyMessage.ifBlank { "Withdrawal declined" }, requestId, false
                    )
                }

                // Replaces the pending row for the same requestId with the final SUCCESS state.
                // Credentials are redacted from the stored payload.
                n8nCacheDao.upsertTransaction(
                    N8nTransactionCacheEntity(
                        clientReqId = requestId, target = N8nTarget.WITHDRAWAL.wireValue, flowType = "MOBILE_WITHDRAWAL",
                        currency = code, paymentMethod = N8nPaymentMethod.MOBILE_MONEY.wireValue, action = "withdrawal", customerId = customerId, phone = normPhone,
                        amountX100 = amount, transferIdCache = parsed.transferId, status = "SUCCESS",
                        message = parsed.replyMessage.ifBlank { "Withdrawal completed" }, currentBalance = parsed.currentBalance, requestPayloadJson = redactCredentialsForDbCache(reqJson), responseBodyRaw = httpOut.body,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                N8nCallOutcome.Success(parsed, false, requestId)
            }
            is HttpOutcome.Timeout -> {
                // A money-moving timeout is stored as TIMEOUT_UNKNOWN, not FAILED, because the
                // withdrawal may still have gone through. Retrying without checking could pay out
                // twice.
                updateTransactionStatus(requestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Money-moving timeout after 90s; check provider before retrying")
                N8nCallOutcome.TimeoutUnknown("Mobile withdrawal timed out — check history before retrying", requestId)
            }
            is HttpOutcome.Error -> {
                updateTransactionStatus(requestId, N8nTransactionStatus.FAILED, httpOut.message)
                N8nCallOutcome.Failure(httpOut.code, httpOut.message, requestId, httpOut.retryable)
            }
        }
    }
}

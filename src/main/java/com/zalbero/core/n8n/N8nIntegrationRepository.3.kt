package com.zalbero.core.n8n

import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.repository.MobcashSessionStore
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends mobile deposit lookups to the n8n webhook and tracks each request in the n8n cache.
 */
@Singleton
class N8nIntegrationRepository @Inject constructor(
    internal val sessionStore: MobcashSessionStore,
    internal val n8nCacheDao: N8nCacheDao
) {

    // ── MOBILE DEPOSIT LOOKUP ─────────────────────────────────────────────

    suspend fun lookupMobileDepositTransaction(
        phone: String,
        currencyCode: String,
        amount: Double,
        dialCode: String,
        customerId: Long
    ): N8nCallOutcome<MobileTransactionRecord> = withContext(Dispatchers.IO) {
        val webhookConfig = sessionStore.getWebhookConfig()
        val url = webhookConfig.depositWebhookUrl
        // A blank URL returns before any row is written, so this failure has no request id and no
        // cache entry.
        if (url.isBlank()) {
            return@withContext N8nCallOutcome.Failure("MISSING_WEBHOOK_URL", "Deposit n8n webhook URL not configured")
        }

        // Currency and phone are normalized once, so the session lookup, the request body, the
        // cache row and the matching all use the same values.
        val normalizedCurrency = currencyCode.trim().uppercase()
        val normalizedPhone = N8nNormalizers.normalizeSomaliPhone(phone)

        val houseSession = sessionStore.getHouseSession(normalizedCurrency)
        // With no house session for this currency, default credentials are used and the lookup is
        // still sent.
        val credentials = houseSession?.toMobileSetupCredentials() ?: MobileSetupCredentials()

        val body = N8nRequestBuilder.buildMobileDepositLookupJson(
            telegramUserId = customerId,
            currencyCode = normalizedCurrency,
            expectedAmount = amount,
            phone = normalizedPhone,
            dialCode = dialCode,
            credentials = credentials
        )

        val n8nRequestId = UUID.randomUUID().toString()
        // The pending row is written before the webhook call, so a timeout or crash still leaves a
        // record under this request id that history checks can find.
        recordPendingTransaction(
            n8nRequestId = n8nRequestId,
            target = N8nTarget.TRANSACTION.wireValue,
            operationType = N8nFlowType.MOBILE_DEPOSIT_LOOKUP,
            currencyCode = normalizedCurrency,
            paymentFlow = N8nPaymentMethod.MOBILE_MONEY.wireValue,
            actionType = "deposit",
            telegramUserId = customerId,
            phone = normalizedPhone,
            expectedAmount = amount,
            requestJson = body
        )

        when (val call = executeN8nCall(url, body, N8nFlowType.MOBILE_DEPOSIT_LOOKUP, webhookConfig, isLookup = true, n8nRequestId = n8nRequestId)) {
            is HttpOutcome.Error -> {
                updateTransactionStatus(n8nRequestId, N8nTransactionStatus.FAILED, call.message)
                N8nCallOutcome.Failure(call.code, call.message, n8nRequestId, call.retryable)
            }
            is HttpOutcome.Timeout -> {
                // A timeout does not mean the deposit is absent, so it is stored as
                // TIMEOUT_UNKNOWN rather than FAILED, and the caller is told to check history
                // before retrying.
                updateTransactionStatus(n8nRequestId, N8nTransactionStatus.TIMEOUT_UNKNOWN, "Lookup timed out after 90s")
                N8nCallOutcome.TimeoutUnknown("Deposit lookup timed out — check history before retrying", n8nRequestId)
            }
            is HttpOutcome.Success -> {
                // Any exception while parsing becomes a PARSE_ERROR failure, and the raw response
                // body is kept on the row for inspection.
                val parseResult = runCatching {
                    N8nResponseParser.parseMobileTransactionRecords(call.body)
                }
                parseResult.fold(
                    onSuccess = { records: List<MobileTransactionRecord> ->
                        val usedIds = n8nCacheDao.getAllUsedExternalIds().toSet()
                        val match = N8nResponseParser.matchMobileDepositRecord(records, amount, normalizedPhone, usedIds)
                        if (match == null) {
                            updateTransactionStatus(n8nRequestId, N8nTransactionStatus.FAILED, "No unmatched deposit found for $amount", responseJson = call.body)
                            N8nCallOutcome.Failure(
                                "NO_MATCHING_TXN",
                                "No matching unused deposit found",
                                n8nRequestId = n8nRequestId
                            )
                        } else {
                            // This stores the matched transferId as externalId, which excludes
                            // that transfer from later lookups through the used-id set and stops
                            // one deposit crediting twice. expectedAmount becomes the matched
                            // credit, not the requested amount.
                            n8nCacheDao.upsertTransaction(
                                N8nTransactionCacheEntity(
                                    n8nRequestId = n8nRequestId,
                                    target = N8nTarget.TRANSACTION.wireValue,
                                    operationType = "MOBILE_DEPOSIT_LOOKUP",
                                    currencyCode = normalizedCurrency,
                                    paymentFlow = N8nPaymentMethod.MOBILE_MONEY.wireValue,
                                    actionType = "deposit",
                                    telegramUserId = customerId,
                                    phone = normalizedPhone,
                                    expectedAmount = match.credit,
                                    transactionId = match.transactionId,
                                    externalId = match.transferId,
                                    status = "SUCCESS",
                                    statusMessage = match.description.ifBlank { "Deposit matched" },
                                    balanceAfter = match.balance,
                                    accountNumber = match.otherPartyAccount,
                                    requestJsonRedacted = redactCredentialsForDbCache(body),
                                    responseJsonRedacted = call.body,
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                            N8nCallOutcome.Success(match, false, n8nRequestId)
                        }
                    },
                    onFailure = { ex ->
                        updateTransactionStatus(n8nRequestId, N8nTransactionStatus.FAILED, "Invalid JSON array: ${ex.message}", responseJson = call.body)
                        N8nCallOutcome.Failure("PARSE_ERROR", "Invalid transaction list: ${ex.message}", n8nRequestId = n8nRequestId)
                    }
                )
            }
        }
    }

}

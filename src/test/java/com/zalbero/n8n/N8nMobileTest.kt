/*
 * Exercises N8nIntegrationRepository's mobile-money calls against the N8nStandIn server from
 * N8nRepositoryTest: currencies, receiver checks, deposit lookups, withdrawals, timeouts, and the
 * rules for signing requests and verifying responses. One test also starts a GatewayStandIn. Each
 * test seeds the server with accounts, incoming transfers, a house balance, or fault switches such
 * as hang and signResponses, then makes one or two repository calls. It then checks the outcome
 * type and code, the row stored for its requestId, and what the cache DAO holds. Phone numbers are
 * given in several local and international spellings, and all of them reduce to the same
 * nine-digit number.
 */
package com.zalbero.n8n

import com.zalbero.core.n8n.N8nCallOutcome
import com.zalbero.core.n8n.N8nSecurity
import com.zalbero.stubs.gateway.GatewayStandIn
import com.zalbero.stubs.gateway.GatewayStandIn.Currency
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 19-21 (mobile side): currencies, receiver check, deposit claim, withdrawal and timeouts,
 * through N8nIntegrationRepository against the n8n stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class N8nMobileTest : N8nRepositoryTest() {
    @Test fun currenciesSyncFromGatewayAndLoadFromWebhookCacheFirst() = runBlocking {
        n8n.currencies += Currency(2, "USD", "US Dollar", dialCode = "*712*{number}*{amount}#")
        // The first load fetches from the webhook and stores USD, with its dial template, in the
        // currency table.
        assertEquals(listOf("USD"), repo.loadCurrencies().map { it.code })
        n8n.currencies += Currency(3, "EUR", "Euro")
        // Served from the cache until a forced refresh.
        assertEquals(listOf("USD"), repo.loadCurrencies().map { it.code })
        assertEquals(listOf("USD", "EUR"), repo.loadCurrencies(forceRefresh = true).map { it.code })
        // The dial template is stored exactly as given, placeholders included.
        assertEquals("*712*{number}*{amount}#", dao.getCurrencies().first().dialTemplate)

        // The gateway needs its own server; the finally block closes it even when an assertion
        // fails.
        val gateway = GatewayStandIn(app).start()
        try {
            storage.gatewayUrl = gateway.url
            // The token comes from the gateway approving this device's id. Later the revoked token
            // shows that the sync fails without it.
            storage.apiToken = gateway.approve(storage.deviceId)
            gateway.currencies += Currency(1, "SOS", "Somali Shilling", companyNumber = "500500")
            // The sync returns only the gateway's list, SOS. Afterwards the table holds SOS beside
            // the USD and EUR loaded earlier, so the sync adds rows rather than replacing the
            // table.
            assertEquals(listOf("SOS"), repo.syncCurrenciesFromGateway().getOrThrow().map { it.code })
            assertEquals(listOf("SOS", "USD", "EUR"), dao.getCurrencies().map { it.code })
            assertEquals("500500", dao.getCurrencies().first().companyNumber)
            storage.apiToken = "revoked"
            // An unknown token makes the sync return a failed Result rather than throw.
            assertTrue(repo.syncCurrenciesFromGateway().isFailure)
        } finally {
            gateway.close()
        }
    }

    @Test fun activeReceiverChecksAndIsCachedUnknownOneIsInvalid() = runBlocking {
        n8n.addAccount("612345678", "Amina Farah")
        // Both inputs are normalized: the provider " sos" has a leading space and the phone is
        // +252 61 234 5678. The cache key becomes mobile_money:SOS:612345678.
        val ok = repo.checkMobileAccount(" sos", "+252 61 234 5678", true, "deposit", 7, 600_000)
        assertTrue(ok is N8nCallOutcome.Success && ok.data.ok && ok.data.userName == "Amina Farah" && !ok.fromCache)
        assertEquals("mobile_money:SOS:612345678", dao.observeCachedAccounts().first().single().cacheKey)
        // The provider closing the account does not reach a cached check.
        n8n.accounts.clear()
        // 0612345678 reduces to the same 612345678 and hits the cache, even though the purpose is
        // now withdrawal instead of deposit.
        val again = repo.checkMobileAccount("SOS", "0612345678", true, "withdrawal", 7, 600_000)
        assertTrue(again is N8nCallOutcome.Success && again.fromCache)

        // An unknown number fails with INVALID_RECEIVER and leaves the cache at one row.
        val unknown = repo.checkMobileAccount("SOS", "0619999999", true, "deposit", 7, 600_000)
        assertEquals("INVALID_RECEIVER", (unknown as N8nCallOutcome.Failure).code)
        assertEquals(1, dao.observeCachedAccounts().first().size)
    }

    @Test fun depositIsFoundAndClaimedOnce() = runBlocking {
        n8n.receive(10.0, "252612345678")
        // There are two transfers from the same sender, and the lookup asks for 25. The 10
        // transfer must not match, and the 25 transfer's id must come back and be stored as the
        // row's externalId.
        val transferId = n8n.receive(25.0, "252612345678")
        val first = repo.lookupMobileDepositTransaction("0612345678", "SOS", 25.0, "*712#", 7)
        assertEquals(transferId, (first as N8nCallOutcome.Success).data.transferId)
        assertEquals(listOf("SUCCESS", transferId), row(first.requestId).let { listOf(it.status, it.externalId) })

        // Looking up the same transfer again fails with NO_MATCHING_TXN, so a transfer already
        // claimed cannot be claimed a second time.
        val second = repo.lookupMobileDepositTransaction("0612345678", "SOS", 25.0, "*712#", 7)
        assertEquals("NO_MATCHING_TXN", (second as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(second.requestId).status)
    }

    @Test fun withdrawalRecordsSuccessAndShortBalanceIsDeclined() = runBlocking {
        n8n.addAccount("612345678", "Amina Farah")
        n8n.houseBalance = 100.0
        // With 100 in the house balance, a 40 withdrawal leaves 60, and the row records the same
        // 60 as providerBalance.
        val out = repo.processMobileWithdrawal("0612345678", "SOS", 40.0, "*712#", 7)
        assertTrue(out is N8nCallOutcome.Success && out.data.ok)
        val paid = row((out as N8nCallOutcome.Success).requestId)
        assertEquals(listOf("SUCCESS", out.data.transferId, 60.0), listOf(paid.status, paid.transferId, paid.providerBalance))
        assertEquals(60.0, n8n.houseBalance, 0.0)

        // 500 is more than the 60 left, so the provider declines. The repository still writes a
        // FAILED row and posts a FAILED notification.
        val declined = repo.processMobileWithdrawal("0612345678", "SOS", 500.0, "*712#", 7)
        assertEquals("PROVIDER_DECLINED", (declined as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(declined.requestId).status)
        assertTrue(titles().any { it.contains("FAILED") })
    }

    @Test fun serverThatNeverAnswersGivesTimeoutUnknown() = runBlocking {
        // With hang set, the server never answers.
        n8n.hang = true
        // The balance check has the shortest timeout (25 s) of the flows that keep a status row.
        val out = repo.checkMobcashBalance("sos", "Shop", 7)
        // A call with no answer ends as TimeoutUnknown rather than Failure. Its requestId is then
        // the one entry listed by observeUnknownTimeouts.
        assertTrue(out is N8nCallOutcome.TimeoutUnknown)
        val requestId = (out as N8nCallOutcome.TimeoutUnknown).requestId
        assertEquals(listOf(requestId), repo.observeUnknownTimeouts().first().map { it.requestId })
    }

    @Test fun envelopeSignatureAndResponseVerificationRules() = runBlocking {
        n8n.addAccount("612345678", "Amina Farah")
        // With unsigned responses, the answer is refused as UNVERIFIED_RESPONSE and nothing is
        // cached, even though the account exists.
        n8n.signResponses = false
        val unverified = repo.checkMobileAccount("SOS", "0612345678", true, "deposit", 7, 600_000)
        assertEquals("UNVERIFIED_RESPONSE", (unverified as N8nCallOutcome.Failure).code)
        assertTrue(dao.observeCachedAccounts().first().isEmpty())
        // Mobile requests always go out as the v2 envelope, opened with the shared secret.
        val sent = n8n.received.poll()!!
        assertEquals(listOf(true, "user_check", "612345678"), listOf(sent.encrypted, sent.body.getString("target"), sent.body.getString("phone")))
        // The shared secret never travels in clear, neither in the request nor in a signed answer.
        assertTrue(sent.headers.none { it.second.contains("n8n-shared-secret") })
        val security = N8nSecurity()
        assertFalse(security.buildResponseHeaders("n8n-shared-secret", "r1").values.any { it.contains("n8n-shared-secret") })
        // A secret echo counts only for the request it names.
        assertFalse(security.verifyN8nResponse("s", "r1", "s", null, null))
        // The same check passes once the fourth argument names "r1", the request id given in the
        // second.
        assertTrue(security.verifyN8nResponse("s", "r1", "s", "r1", null))

        // A client signing with another secret is refused by the server.
        store.saveWebhookConfig(store.getWebhookConfig().copy(webhookSecret = "not-the-secret"))
        val refused = repo.checkBettingAccount("sos", "1234", 7, false, 0)
        // The server answers 401 and records nothing. The empty received queue shows this, because
        // the earlier request was already polled off.
        assertEquals("HTTP_401", (refused as N8nCallOutcome.Failure).code)
        assertTrue(n8n.received.isEmpty())
    }
}

package com.zalbero.n8n

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.n8n.N8nCallOutcome
import com.zalbero.core.n8n.N8nIntegrationRepository
import com.zalbero.core.n8n.N8nSecurity
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.system.ActionNotificationManager
import com.zalbero.data.resetAppDatabase
import com.zalbero.di.AppModule
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.stubs.gateway.GatewayStandIn
import com.zalbero.stubs.gateway.GatewayStandIn.Currency
import com.zalbero.stubs.n8n.N8nStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 19-21 (mobile side): currencies, receiver check, deposit claim, withdrawal and timeouts,
 * through N8nIntegrationRepository against the n8n stand-in. Nothing in the app injects the
 * repository, so it is built with its @Inject constructor from the app's graph objects.
 */
@RunWith(RobolectricTestRunner::class)
class N8nMobileTest {
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    private lateinit var n8n: N8nStandIn
    private lateinit var storage: SecureStorage
    private lateinit var store: MobcashSessionStore
    private lateinit var dao: N8nCacheDao
    private lateinit var repo: N8nIntegrationRepository

    @Before fun setUp() {
        resetAppDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(WebhookForegroundService::class.java).create().get()
        storage = service.secureStorage
        store = MobcashSessionStore(app, storage)
        dao = AppModule.provideN8nCacheDao(AppModule.provideAppDatabase(app))
        repo = N8nIntegrationRepository(
            dao, store, N8nSecurity(), storage, service.httpClientFactory,
            RuntimeSecurityGuard(app), ActionNotificationManager(app, storage)
        )
        n8n = N8nStandIn().start()
        n8n.configure(store, "n8n-shared-secret")
    }

    @After fun tearDown() = n8n.close()

    private fun row(requestId: String) = runBlocking { dao.getTransactionByRequestId(requestId)!! }

    @Test fun currenciesSyncFromGatewayAndLoadFromWebhookCacheFirst() = runBlocking {
        n8n.currencies += Currency(2, "USD", "US Dollar", dialCode = "*712*{number}*{amount}#")
        assertEquals(listOf("USD"), repo.loadCurrencies().map { it.code })
        n8n.currencies += Currency(3, "EUR", "Euro")
        // Served from the cache until a forced refresh.
        assertEquals(listOf("USD"), repo.loadCurrencies().map { it.code })
        assertEquals(listOf("USD", "EUR"), repo.loadCurrencies(forceRefresh = true).map { it.code })
        assertEquals("*712*{number}*{amount}#", dao.getCurrencies().first().dialTemplate)

        val gateway = GatewayStandIn(app).start()
        try {
            storage.gatewayUrl = gateway.url
            storage.apiToken = gateway.approve(storage.deviceId)
            gateway.currencies += Currency(1, "SOS", "Somali Shilling", companyNumber = "500500")
            assertEquals(listOf("SOS"), repo.syncCurrenciesFromGateway().getOrThrow().map { it.code })
            assertEquals(listOf("SOS", "USD", "EUR"), dao.getCurrencies().map { it.code })
            assertEquals("500500", dao.getCurrencies().first().companyNumber)
            storage.apiToken = "revoked"
            assertTrue(repo.syncCurrenciesFromGateway().isFailure)
        } finally {
            gateway.close()
        }
    }

    @Test fun activeReceiverChecksAndIsCachedUnknownOneIsInvalid() = runBlocking {
        n8n.addAccount("612345678", "Amina Farah")
        val ok = repo.checkMobileAccount(" sos", "+252 61 234 5678", true, "deposit", 7, 600_000)
        assertTrue(ok is N8nCallOutcome.Success && ok.data.ok && ok.data.userName == "Amina Farah" && !ok.fromCache)
        assertEquals("mobile_money:SOS:612345678", dao.observeCachedAccounts().first().single().cacheKey)
        // The provider closing the account does not reach a cached check.
        n8n.accounts.clear()
        val again = repo.checkMobileAccount("SOS", "0612345678", true, "withdrawal", 7, 600_000)
        assertTrue(again is N8nCallOutcome.Success && again.fromCache)

        val unknown = repo.checkMobileAccount("SOS", "0619999999", true, "deposit", 7, 600_000)
        assertEquals("INVALID_RECEIVER", (unknown as N8nCallOutcome.Failure).code)
        assertEquals(1, dao.observeCachedAccounts().first().size)
    }

    @Test fun depositIsFoundAndClaimedOnce() = runBlocking {
        n8n.receive(10.0, "252612345678")
        val transferId = n8n.receive(25.0, "252612345678")
        val first = repo.lookupMobileDepositTransaction("0612345678", "SOS", 25.0, "*712#", 7)
        assertEquals(transferId, (first as N8nCallOutcome.Success).data.transferId)
        assertEquals(listOf("SUCCESS", transferId), row(first.requestId).let { listOf(it.status, it.externalId) })

        val second = repo.lookupMobileDepositTransaction("0612345678", "SOS", 25.0, "*712#", 7)
        assertEquals("NO_MATCHING_TXN", (second as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(second.requestId).status)
    }

    @Test fun withdrawalRecordsSuccessAndShortBalanceIsDeclined() = runBlocking {
        n8n.addAccount("612345678", "Amina Farah")
        n8n.houseBalance = 100.0
        val out = repo.processMobileWithdrawal("0612345678", "SOS", 40.0, "*712#", 7)
        assertTrue(out is N8nCallOutcome.Success && out.data.ok)
        val paid = row((out as N8nCallOutcome.Success).requestId)
        assertEquals(listOf("SUCCESS", out.data.transferId, 60.0), listOf(paid.status, paid.transferId, paid.providerBalance))
        assertEquals(60.0, n8n.houseBalance, 0.0)

        val declined = repo.processMobileWithdrawal("0612345678", "SOS", 500.0, "*712#", 7)
        assertEquals("PROVIDER_DECLINED", (declined as N8nCallOutcome.Failure).code)
        assertEquals("FAILED", row(declined.requestId).status)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence("android.title").toString().contains("FAILED") })
    }

    @Test fun serverThatNeverAnswersGivesTimeoutUnknown() = runBlocking {
        n8n.hang = true
        // The balance check has the shortest timeout (25 s) of the flows that keep a status row.
        val out = repo.checkMobcashBalance("sos", "Shop", 7)
        assertTrue(out is N8nCallOutcome.TimeoutUnknown)
        val requestId = (out as N8nCallOutcome.TimeoutUnknown).requestId
        assertEquals(listOf(requestId), repo.observeUnknownTimeouts().first().map { it.requestId })
    }

    @Test fun envelopeSignatureAndResponseVerificationRules() = runBlocking {
        n8n.addAccount("612345678", "Amina Farah")
        n8n.signResponses = false
        val unverified = repo.checkMobileAccount("SOS", "0612345678", true, "deposit", 7, 600_000)
        assertEquals("UNVERIFIED_RESPONSE", (unverified as N8nCallOutcome.Failure).code)
        assertTrue(dao.observeCachedAccounts().first().isEmpty())
        // Mobile requests always go out as the v2 envelope, opened with the shared secret.
        val sent = n8n.received.poll()!!
        assertEquals(listOf(true, "user_check", "612345678"), listOf(sent.encrypted, sent.body.getString("target"), sent.body.getString("phone")))

        // A client signing with another secret is refused by the server.
        store.saveWebhookConfig(store.getWebhookConfig().copy(webhookSecret = "not-the-secret"))
        val refused = repo.checkBettingAccount("sos", "1234", 7, false, 0)
        assertEquals("HTTP_401", (refused as N8nCallOutcome.Failure).code)
        assertTrue(n8n.received.isEmpty())
    }
}

/*
 * Builds a fresh N8nIntegrationRepository for each test and gives subclasses the objects they
 * inspect after a call. setUpRepository first resets the database. It then takes SecureStorage and
 * the HTTP client factory from a created WebhookForegroundService and wires the repository to
 * them. Only then does it start and configure the N8nStandIn server, which tearDown closes.
 */
package com.zalbero.n8n

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.dao.N8nCacheDao
import com.zalbero.core.data.repository.MobcashSessionStore
import com.zalbero.core.n8n.N8nIntegrationRepository
import com.zalbero.core.n8n.N8nSecurity
import com.zalbero.core.security.RuntimeSecurityGuard
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.system.ActionNotificationManager
import com.zalbero.data.resetAppDatabase
import com.zalbero.di.AppModule
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.stubs.n8n.N8nStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Set-up shared by the n8n tests. Nothing in the app injects N8nIntegrationRepository, so it is
 * built with its @Inject constructor from the app's graph objects, against the n8n stand-in.
 */
abstract class N8nRepositoryTest {
    protected val app = ApplicationProvider.getApplicationContext<MyApplication>()
    protected lateinit var n8n: N8nStandIn
    protected lateinit var storage: SecureStorage
    protected lateinit var store: MobcashSessionStore
    protected lateinit var dao: N8nCacheDao
    protected lateinit var repo: N8nIntegrationRepository

    @Before fun setUpRepository() {
        resetAppDatabase()
        // Granted so that ActionNotificationManager can post the notifications that titles()
        // reads.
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
        // Configured with the same store the repository was given, so the repository signs with
        // the secret the server expects.
        n8n.configure(store, "n8n-shared-secret")
    }

    @After fun tearDown() = n8n.close()

    /**
     * Throws if no row exists for the requestId, so a call that wrote no row fails the test here.
     */
    protected fun row(requestId: String) = runBlocking { dao.getTransactionByRequestId(requestId)!! }

    /**
     * Collects the title extra of every posted notification as text, for the tests' contains
     * checks.
     */
    protected fun titles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getCharSequence("android.title").toString() }
}

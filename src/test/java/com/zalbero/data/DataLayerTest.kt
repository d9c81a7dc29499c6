/*
 * Exercises the Room DAOs and the repositories over them, against the database the app itself
 * opens, with one area per test: jobs, schedules, SMS forwarding, notification and received-SMS
 * logs, and the n8n cache. setUp clears the database singleton before each test so getInstance
 * opens a fresh file. Every test then writes rows and reads them back through the same queries the
 * app uses. Times are offsets from one now captured per test instance, so ordering and window
 * checks do not depend on the wall clock moving.
 */
package com.zalbero.data

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.N8nAccountCacheEntity
import com.zalbero.core.data.entities.N8nTransactionCacheEntity
import com.zalbero.core.data.entities.NotificationLogEntity
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.entities.SmsReceivedLogEntity
import com.zalbero.core.data.repository.SmsForwarderRepository
import com.zalbero.features.webhook.WebhookForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Room queries the jobs rest on, through the database the app builds (AppModule → getInstance). */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    /**
     * Set in setUp and must not be read before resetAppDatabase has run, or it would be an earlier
     * test's instance.
     */
    private lateinit var db: AppDatabase
    /**
     * Captured once when JUnit creates the instance, which happens once per test method, so every
     * offset below refers to the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds; 24 * hour is one day, 86 400 000 ms.
     */
    private val hour = 3_600_000L

    @Before fun setUp() {
        // Must come before getInstance; otherwise the static instance left by an earlier test is
        // returned.
        resetAppDatabase()
        db = AppDatabase.getInstance(app)
    }

    @Test fun jobLifecycleStepLogsTodayCountsAndNotification() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Uses the repository the service is given rather than one built here, so the check covers
        // the app's own wiring.
        val jobs = Robolectric.buildService(WebhookForegroundService::class.java).create().get().jobRepository
        val id = jobs.createJob(flowId = "f", flowName = "Pay", source = JobSource.WEBHOOK, number = "0712", reference = "ref-1")
        assertEquals(id, jobs.getJobByReference("ref-1")?.id)
        // An empty reference finds no job, even though a job with a reference exists.
        assertNull(jobs.getJobByReference(""))
        jobs.updateJobStarted(id)
        assertEquals(JobStatus.RUNNING, jobs.getJobById(id)!!.status)
        jobs.insertStepLog(id, 1, "*150*1234#", "OK", now, pinValue = "1234")
        // The stored sent string masks the PIN: "*150*1234#" with pin "1234" keeps "*150*" and "#"
        // and turns the four digits into four asterisks.
        assertEquals("*150*****#", jobs.getStepLogsForJobOnce(id).single().sentString)
        jobs.updateJobResult(id, JobStatus.SUCCESS, null)
        val done = jobs.getJobById(id)!!
        // A null result message is stored as an empty string, not as null.
        assertEquals(JobStatus.SUCCESS to "", done.status to done.resultMessage)
        // A success finished before today's UTC midnight is not counted; a schedule job raises no notification.
        db.jobDao().upsert(JobEntity("old", "f", "Pay", JobSource.TEST, status = JobStatus.SUCCESS, finishedAt = now - now % (24 * hour) - 1))
        val sched = jobs.createJob(flowId = "f", flowName = "Pay", source = JobSource.SCHEDULE)
        jobs.updateJobResult(sched, JobStatus.FAILED, "No credit")
        // One success and one failure: id succeeded now, sched failed now, and "old" is excluded.
        // For example, if now is 3 h past UTC midnight, now % (24 * hour) is 3 h, so old's
        // finishedAt is midnight minus 1 ms.
        assertEquals(1 to 1, jobs.countTodaySuccess() to jobs.countTodayFailed())
        val nm = app.getSystemService(NotificationManager::class.java)
        // Exactly one notification across the finished jobs, counted through Robolectric's shadow
        // of the NotificationManager.
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // getAllJobs lists every job whatever its source, status or finish time; the ids are
        // compared as sets, so order is not checked.
        assertEquals(listOf(sched, id, "old").toSet(), jobs.getAllJobs().first().map { it.id }.toSet())
    }

    @Test fun schedulesActiveOrderEnableAndRunBookkeeping() = runBlocking {
        val dao = db.scheduleDao()
        // Builds schedules already marked running, so later checks can see which updates clear the
        // flag.
        fun s(id: String, next: Long, enabled: Boolean = true) =
            ScheduleEntity(id, "f", "Pay", "{}", nextRunAt = next, enabled = enabled, isRunning = true)
        dao.upsert(s("late", now + 2 * hour)); dao.upsert(s("soon", now + hour)); dao.upsert(s("off", now, enabled = false))
        // getActiveSchedules drops disabled rows and orders by nextRunAt ascending: soon (now + 1
        // h) comes before late (now + 2 h), and off is left out.
        assertEquals(listOf("soon", "late"), dao.getActiveSchedules().map { it.id })
        dao.setEnabled("late", false)
        // Disabling late is enough to remove it from the enabled list.
        assertEquals(listOf("soon"), dao.getAllEnabledSchedules().map { it.id })
        dao.updateAfterRun("soon", now + 24 * hour, "SUCCESS", now)
        val ran = dao.getById("soon")!!
        // updateAfterRun writes the next run, status and run time together and also clears
        // isRunning.
        assertEquals(listOf<Any?>(now + 24 * hour, "SUCCESS", now, false), listOf(ran.nextRunAt, ran.lastStatus, ran.lastRunAt, ran.isRunning))
        dao.updateNextRunAt("off", now + hour)
        // updateNextRunAt clears isRunning as well, here on a disabled schedule.
        assertEquals(false, dao.getById("off")!!.isRunning)
    }

    @Test fun smsForwarderRulesAndPendingRetryLog() = runBlocking {
        val repo = SmsForwarderRepository(db.smsForwarderRuleDao(), db.smsForwardLogDao(), db.smsReceivedLogDao())
        val ruleId = repo.upsertRule(SmsForwarderRuleEntity(name = "bank", webhookUrl = "https://h.example/in"))
        // Upserting the existing row with a change returns the same id rather than a new one.
        assertEquals(ruleId, repo.upsertRule(repo.allRules.first().single().copy(isEnabled = false)))
        // enabledRules leaves out the disabled rule, so the list is empty.
        assertEquals(emptyList<SmsForwarderRuleEntity>(), repo.enabledRules.first())
        val a = repo.insertLog(SmsForwardLogEntity(ruleId = ruleId, body = "a", receivedAt = now - 1))
        val b = repo.insertLog(SmsForwardLogEntity(ruleId = ruleId, body = "b", receivedAt = now))
        // FAILED rows drop out of pendingLogs, leaving only b.
        repo.updateLog(repo.allLogs.first().first { it.id == a }.copy(status = SmsForwardStatus.FAILED, responseCode = 500))
        assertEquals(listOf(b), repo.pendingLogs.first().map { it.id })
        // A retry puts the failed row back to PENDING; newest first.
        repo.updateLog(repo.allLogs.first().first { it.id == a }.copy(status = SmsForwardStatus.PENDING))
        // Ordered by receivedAt descending: b at now comes before a at now - 1.
        assertEquals(listOf(b, a), repo.pendingLogs.first().map { it.id })
        // An empty id list is accepted and deletes nothing, as the next assertion shows.
        repo.deleteLogs(emptyList())
        repo.deleteLogs(listOf(b))
        assertEquals(listOf(a), repo.allLogs.first().map { it.id })
    }

    @Test fun notificationAndReceivedSmsWindows() = runBlocking {
        val dao = db.notificationLogDao()
        dao.insert(NotificationLogEntity(receivedAt = now, title = "new"))
        dao.insert(NotificationLogEntity(receivedAt = now - 2 * hour, title = "old"))
        // getSince keeps rows after the cut: new at now passes now - 1 h, and old at now - 2 h
        // does not.
        assertEquals(listOf("new"), dao.getSince(now - hour).first().map { it.title })
        dao.deleteOlderThan(now - 2 * hour)
        // deleteOlderThan keeps a row that sits exactly at the cut, so old at now - 2 h survives
        // and both rows remain.
        assertEquals(2, dao.getAllOnce().size)
        val repo = SmsForwarderRepository(db.smsForwarderRuleDao(), db.smsForwardLogDao(), db.smsReceivedLogDao())
        db.smsReceivedLogDao().insert(SmsReceivedLogEntity(body = "stale", receivedAtMs = now - 2 * hour))
        repo.insertReceivedLog(SmsReceivedLogEntity(body = "fresh"))
        // getSince(0) would match any row with a positive time, so the stale row must be gone; the
        // repository's insert removed it while adding fresh.
        assertEquals(listOf("fresh"), db.smsReceivedLogDao().getSince(0).first().map { it.body })
    }

    @Test fun n8nCacheTtlUsedTransfersAndDuplicates() = runBlocking {
        val dao = db.n8nCacheDao()
        dao.upsertAccount(N8nAccountCacheEntity("k", "mobile", "USD", "0712", expiresAt = now + 1000))
        // An account is returned while its expiresAt is later than the query time.
        assertEquals("0712", dao.getValidAccount("k", now)?.normalizedAccount)
        // At exactly expiresAt the account no longer counts, because now + 1000 equals the expiry.
        assertNull(dao.getValidAccount("k", now + 1000))
        dao.pruneExpiredAccounts(now + 1000)
        // pruneExpiredAccounts uses the same boundary, so the row expiring at now + 1000 is
        // removed.
        assertEquals(0, dao.observeCachedAccounts().first().size)
        fun t(id: String, status: String, txn: String = "", ext: String = "") =
            N8nTransactionCacheEntity(id, "transaction", "deposit", "USD", "mobile", status = status, transactionId = txn, externalId = ext)
        dao.upsertTransaction(t("r1", "SUCCESS", txn = "X1", ext = "T1"))
        dao.upsertTransaction(t("r2", "PENDING", txn = "X2"))
        dao.upsertTransaction(t("r3", "UNKNOWN_TIMEOUT"))
        // Only r1 carries an external id, so T1 is the only value returned.
        assertEquals(listOf("T1"), dao.getAllUsedExternalIds())
        // Only the SUCCESS row matches: X1 counts 1, X2 belongs to a PENDING row and counts 0, and
        // blank ids match no row.
        assertEquals(listOf(1, 0, 0), listOf(dao.countExistingSuccessfulId("X1", "", ""), dao.countExistingSuccessfulId("X2", "", ""), dao.countExistingSuccessfulId("", "", "")))
        // Only rows whose status is UNKNOWN_TIMEOUT are observed.
        assertEquals(listOf("r3"), dao.observeUnknownTimeoutTransactions().first().map { it.requestId })
    }
}

/*
 * Tests that schedules drive exact alarms. Saving a schedule, from the Flows screen or from
 * SchedulerViewModel, arms an RTC_WAKEUP alarm at its nextRunAt. Firing that alarm runs the flow
 * and records the run on the schedule. Repeating schedules are then armed again and one-off
 * schedules disabled. Toggling and deleting remove the alarm, and a boot broadcast restores alarms
 * and starts the webhook service. Alarms are read from the shadow AlarmManager and matched to
 * schedules by the schedule id extra of their PendingIntent. Work started by the view model runs
 * on the main looper, so awaitTrue idles that looper while it polls the database.
 */
package com.zalbero.scheduler

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.RepeatType
import com.zalbero.core.data.entities.ScheduleEntity
import com.zalbero.core.security.SecureStorage
import com.zalbero.features.scheduler.ScheduleAlarmReceiver
import com.zalbero.features.scheduler.SchedulerViewModel
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.openBottomTab
import com.zalbero.flows.waitForText
import com.zalbero.sms.freshDatabaseAndWorkManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: schedules arm exact alarms, the alarm runs the flow through the worker, repeats re-arm, boot restores. */
@RunWith(RobolectricTestRunner::class)
class SchedulerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    /**
     * A getter, so each read sees the alarms currently set with the system AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val db get() = AppDatabase.getInstance(app)
    /**
     * One day in milliseconds, 86,400,000, used to check where repeated runs land.
     */
    private val day = 24 * 3_600_000L

    /**
     * Gives each test an empty database and a fresh WorkManager, since a fired alarm runs its flow
     * through a worker.
     */
    @Before fun setUp() = freshDatabaseAndWorkManager(app)

    /** The armed alarm of a schedule: its trigger time, or null. */
    private fun alarmAt(id: String): Long? = alarms.scheduledAlarms.firstOrNull {
        // Every alarm found is also asserted to be RTC_WAKEUP and allowed while idle. A schedule
        // with no alarm returns null instead of failing.
        shadowOf(it.operation).savedIntent.getStringExtra(ScheduleAlarmReceiver.EXTRA_SCHEDULE_ID) == id
    }?.also { assertEquals(AlarmManager.RTC_WAKEUP, it.type); assertTrue(it.allowWhileIdle) }?.triggerAtTime

    /**
     * Reads the stored row, which is null once the schedule is deleted.
     */
    private fun schedule(id: String) = runBlocking { db.scheduleDao().getById(id) }

    /** A flow saved through the app's repository; its run ends at the first terminal status the engine reaches. */
    private fun saveFlow(): FlowTemplateEntity {
        val flow = FlowTemplateEntity("fs", "Airtime", "*100*{number}*{amount}#", "[]", "success", "failed",
            timeoutSeconds = 2, retryCount = 0)
        runBlocking { Robolectric.buildService(WebhookForegroundService::class.java).create().get().flowRepository.save(flow) }
        return flow
    }

    /** Fires the schedule's alarm as AlarmManager would and waits until its worker has recorded the run. */
    private fun fire(id: String): JobEntity {
        // single throws unless exactly one alarm carries this id under the SCHEDULE_ID extra.
        alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("SCHEDULE_ID") == id })
        // The run counts as recorded once the schedule has a lastRunAt. The 150 s limit matches
        // the slack the repeat checks allow.
        awaitTrue(150_000) { schedule(id)?.lastRunAt != null }
        // Returns the only job whose source is SCHEDULE; single fails if the run made none or more
        // than one.
        return runBlocking { db.jobDao().getJobsBySource(JobSource.SCHEDULE).first() }.single()
    }

    @Test
    fun scheduleSavedOnScreenArmsAlarmThatRunsFlowAndRearmsDaily() = launchPastSetup().use {
        saveFlow()
        compose.openBottomTab("Flows")
        compose.onNodeWithContentDescription("Schedule").performClick()
        // Matching both the text and a set-text action picks the editable Number field rather than
        // any other node showing that word.
        compose.onNode(hasText("Number") and hasSetTextAction()).performTextInput("0611")
        compose.onNode(hasText("Amount") and hasSetTextAction()).performTextInput("5")
        compose.onNodeWithText("Daily").performScrollTo().performClick()
        compose.waitForText("Airtime")
        compose.onNodeWithText("Save Schedule").performScrollTo().performClick()
        // The row is written first and the alarm armed after it, so wait for both.
        awaitTrue { runBlocking { db.scheduleDao().getAllSchedules().first() }.singleOrNull()?.let { alarmAt(it.id) != null } == true }
        val saved = runBlocking { db.scheduleDao().getAllSchedules().first() }.single()
        // The entered values are stored as placeholder JSON, and the alarm is armed at the saved
        // nextRunAt.
        assertEquals(listOf("fs", """{"number":"0611","amount":"5"}""", saved.nextRunAt),
            listOf(saved.flowId, saved.placeholdersJson, alarmAt(saved.id)))

        // Taken just before firing, so the next run can be checked as one day after this moment.
        val firedAt = System.currentTimeMillis()
        val job = fire(saved.id)
        assertEquals(listOf("Airtime", "0611", "5"), listOf(job.flowName, job.number, job.amount))
        // The re-armed alarm is awaited before the schedule is read again.
        awaitTrue { alarmAt(saved.id) != null }
        val after = schedule(saved.id)!!
        assertEquals(job.status.name, after.lastStatus)
        // For example, if the alarm fires at T, the next run must fall between T + 86,400,000 and
        // 150 s later than that, which leaves room for the run's own time.
        assertTrue(after.enabled && after.nextRunAt - firedAt in day..day + 150_000)
        // The stored nextRunAt and the armed alarm must agree.
        assertEquals(after.nextRunAt, alarmAt(saved.id))
    }

    @Test
    fun onceScheduleDisablesItselfAfterItsRun() = launchPastSetup().use { scenario ->
        val flow = saveFlow()
        lateinit var vm: SchedulerViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[SchedulerViewModel::class.java] }
        // One minute ahead, so the time is in the future when saved; the test then fires the alarm
        // at once instead of waiting.
        val at = System.currentTimeMillis() + 60_000
        vm.save(id = "o1", flowId = flow.id, flowName = flow.name, number = "0622", amount = "1", subscriptionId = -1,
            nextRunAt = at, repeatType = RepeatType.ONCE).await()
        val job = fire("o1")
        awaitTrue { !schedule("o1")!!.enabled }
        val after = schedule("o1")!!
        // After its single run, a ONCE schedule is disabled, keeps its old nextRunAt, and has no
        // alarm left.
        assertEquals(listOf(job.status.name, false, at, null), listOf(after.lastStatus, after.enabled, after.nextRunAt, alarmAt("o1")))
    }

    @Test
    fun repeatingScheduleWhoseRunFailsIsArmedAgain() = launchPastSetup().use { scenario ->
        lateinit var vm: SchedulerViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[SchedulerViewModel::class.java] }
        // Its flow is gone, so the run fails before any job is made.
        vm.save(id = "d1", flowId = "gone", flowName = "Gone", number = "0622", amount = "1", subscriptionId = -1,
            nextRunAt = System.currentTimeMillis() + 60_000, repeatType = RepeatType.DAILY).await()
        val firedAt = System.currentTimeMillis()
        // This schedule's alarm is the only one, so single picks it without matching the id.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Waits for both the recorded run and the new alarm before checking either.
        awaitTrue { schedule("d1")?.lastRunAt != null && alarmAt("d1") != null }
        assertEquals("FAILED", schedule("d1")!!.lastStatus)
        // The missing flow records FAILED, yet the daily alarm is still set about one day after
        // the firing.
        assertTrue(alarmAt("d1")!! - firedAt in day..day + 150_000)
    }

    @Test
    fun toggleAndDeleteCancelTheAlarm() = launchPastSetup().use { scenario ->
        lateinit var vm: SchedulerViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[SchedulerViewModel::class.java] }
        val at = System.currentTimeMillis() + 3_600_000
        // An unknown flow id and empty number and amount are enough here, because this schedule is
        // never fired.
        vm.save(id = "t1", flowId = "f", flowName = "F", number = "", amount = "", subscriptionId = -1,
            nextRunAt = at, repeatType = RepeatType.ONCE).await()
        assertEquals(at, alarmAt("t1"))
        vm.toggleEnabled(schedule("t1")!!).await()
        // Disabling clears the alarm, and enabling again re-arms it at the same time as before.
        assertEquals(false to null, schedule("t1")!!.enabled to alarmAt("t1"))
        vm.toggleEnabled(schedule("t1")!!).await()
        assertEquals(true to at, schedule("t1")!!.enabled to alarmAt("t1"))
        vm.delete(schedule("t1")!!).await()
        // Deleting removes both the row and its alarm.
        assertEquals(null to null, schedule("t1") to alarmAt("t1"))
    }

    @Test
    fun bootAdvancesMissedRepeatingDisablesMissedOnceAndAutoStartsServer() {
        val now = System.currentTimeMillis()
        // Builds schedule rows directly in the DAO with no alarms, as if the device had rebooted
        // with these rows saved.
        fun s(id: String, at: Long, type: RepeatType) =
            ScheduleEntity(id = id, flowId = "f", flowName = "F", placeholdersJson = "{}", nextRunAt = at, repeatType = type)
        runBlocking {
            // Daily schedule due 3 days less a minute ago: boot moves it forward by whole days to
            // now + 60,000, the first of its times still ahead.
            db.scheduleDao().upsert(s("daily", now - 3 * day + 60_000, RepeatType.DAILY))
            // A one-off schedule missed by a minute is disabled at boot and gets no alarm.
            db.scheduleDao().upsert(s("once", now - 60_000, RepeatType.ONCE))
            // Due in two hours, so boot arms it at its stored time unchanged.
            db.scheduleDao().upsert(s("later", now + 7_200_000, RepeatType.WEEKLY))
        }
        // With the server flag on, the boot broadcast is also expected to start
        // WebhookForegroundService.
        SecureStorage(app).isServerEnabled = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Waits until boot handling has written both row changes before checking.
        awaitTrue { schedule("once")!!.enabled.not() && schedule("daily")!!.nextRunAt > now }

        assertEquals(now + 60_000, schedule("daily")!!.nextRunAt)
        assertEquals(listOf(now + 60_000, null, now + 7_200_000), listOf(alarmAt("daily"), alarmAt("once"), alarmAt("later")))
        assertEquals(WebhookForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /** View-model work runs on the main looper, which the test thread drives. */
    private fun Job.await() = awaitTrue { isCompleted }

    /**
     * Checks the condition, and while it is false idles the main looper so queued view-model work
     * runs, then sleeps 50 ms and checks again. Past the deadline, check throws
     * IllegalStateException with "timed out"; the default limit is 20 s.
     */
    private fun awaitTrue(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}

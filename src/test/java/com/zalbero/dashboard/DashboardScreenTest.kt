/*
 * Seeds a freshly reset database with one flow, one successful job, one failed job and one
 * forwarded SMS, then launches the app past setup and checks the dashboard. The repositories are
 * taken from fields of a WebhookForegroundService created by Robolectric, and of an
 * SmsBroadcastReceiver after one onReceive call with an intent whose action is "none". The test
 * then checks the count cards, that a job row opens its detail and an SMS row opens History, that
 * the OTP quick action opens its screen, and that the dark-mode toggle updates both the stored
 * flag and its flow.
 */
package com.zalbero.dashboard

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.data.resetAppDatabase
import com.zalbero.features.smsforwarder.SmsBroadcastReceiver
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 16: Dashboard counts, recent activity rows that navigate, quick actions and the dark-mode toggle. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DashboardScreenTest {
    /**
     * Order 0 makes this the outer rule, so the database is reset before the compose rule is set
     * up.
     */
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() = resetAppDatabase() }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun showsCountsAndActivityRowsNavigateAndDarkModeToggles() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        // create() runs the service's onCreate before its repositories are used.
        val service = Robolectric.buildService(WebhookForegroundService::class.java).create().get()
        val sms = SmsBroadcastReceiver().apply { onReceive(app, Intent("none")) }.repository
        // runBlocking makes sure every row is written before the app is launched.
        runBlocking {
            service.flowRepository.save(FlowTemplateEntity("d1", "Send Money", "*712*{number}#", "[]", "ok", "fail"))
            service.jobRepository.createJob(id = "d-ok", flowId = "d1", flowName = "Send Money", source = JobSource.MANUAL, number = "611222333")
            service.jobRepository.updateJobResult("d-ok", JobStatus.SUCCESS, "Done")
            // The second job has no number, comes from the WEBHOOK source and ends FAILED.
            service.jobRepository.createJob(id = "d-fail", flowId = "d1", flowName = "Send Money", source = JobSource.WEBHOOK)
            service.jobRepository.updateJobResult("d-fail", JobStatus.FAILED, "Rejected")
            sms.insertLog(SmsForwardLogEntity(ruleName = "Bank rule", sender = "+15550002", body = "Credit 50", status = SmsForwardStatus.SUCCESS))
        }

        // The SMS row appearing is the signal that the dashboard has loaded the seeded data.
        launchPastSetup().use { scenario ->
            compose.waitForText("SMS +15550002")
            // Each check needs one merged node carrying both the card's label and its value.
            compose.onNode(hasText("USSD Flows") and hasText("1")).assertExists()
            compose.onNode(hasText("Success Today") and hasText("1")).assertExists() // the FAILED job is not counted
            compose.onNode(hasText("Subscription") and hasText("Unregistered")).assertExists()

            // A job row opens its detail; an SMS row the History SMS tab.
            compose.onNode(hasText("Send Money") and hasText("MANUAL · 611222333")).performClick()
            compose.waitForText("Job Detail")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("SMS +15550002").performClick()
            compose.waitForText("Credit 50")
            // Back through the activity's dispatcher returns from the History tab to the
            // dashboard.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            // Quick action: OTP opens the OTP Check screen.
            compose.waitForText("OTP")
            compose.onNodeWithText("OTP").performClick()
            compose.waitForText("OTP Check")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.waitForText("Recent Activity")
            compose.onNodeWithContentDescription("Toggle dark mode").performClick()
            // Waits for the toggle's effect to settle before storage is read.
            compose.waitForIdle()
            // Both the stored flag and the flow's current value must report dark mode on.
            scenario.onActivity { assertTrue(it.secureStorage.isDarkModeEnabled && it.secureStorage.darkModeFlow.value) }
        }
    }
}

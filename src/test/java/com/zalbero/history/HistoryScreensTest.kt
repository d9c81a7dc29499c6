/*
 * Seeds three finished jobs and one notification, then drives the History tab. Status and source
 * chips narrow the job list, a job opens its step logs with the PIN masked, and the notifications
 * list is cleared. Rows are written through the repository and DAO before launchPastSetup, so the
 * screen loads them from Room when it first appears. Waits poll the semantics tree for up to 10 s,
 * because the list updates after each click arrive asynchronously.
 */
package com.zalbero.history

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.NotificationLogEntity
import com.zalbero.data.resetAppDatabase
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.openBottomTab
import com.zalbero.flows.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: History filters jobs by status and source, opens a job's step logs, shows and clears notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class HistoryScreensTest {
    /**
     * Order 0 resets the database before the compose rule at order 1; the activity is launched
     * later, inside the test.
     */
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() = resetAppDatabase() }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Scrolls the filter row to the label first, then picks the selectable node with that text, so
     * a job card showing the same word is not matched.
     */
    private fun chip(label: String) = compose.onNodeWithTag("historyFilters").performScrollToNode(hasText(label))
        .let { compose.onNode(hasText(label) and isSelectable()) }

    /**
     * Waits up to 10 s until no node at all carries the text.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun filtersNarrowJobsDetailShowsStepLogsAndNotificationsClear() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        // Uses the repository the service is given, so rows go through the same insert path the
        // app uses.
        val jobs = Robolectric.buildService(WebhookForegroundService::class.java).create().get().jobRepository
        val now = System.currentTimeMillis()
        runBlocking {
            // One job for each status and source: j-ok is WEBHOOK and SUCCESS, j-fail is SCHEDULE
            // and FAILED, j-man is MANUAL and TIMEOUT.
            jobs.createJob(id = "j-ok", flowId = "f1", flowName = "Send Money", source = JobSource.WEBHOOK, number = "611000111", amount = "5")
            // The PIN value is passed so the stored sent string is masked; the detail view checks
            // this below.
            jobs.insertStepLog("j-ok", 0, "*712*611000111*5*4321#", "Confirm: 1. Yes", now, now, pinValue = "4321")
            jobs.updateJobResult("j-ok", JobStatus.SUCCESS, "Transfer done")
            jobs.createJob(id = "j-fail", flowId = "f2", flowName = "Buy Data", source = JobSource.SCHEDULE)
            jobs.updateJobResult("j-fail", JobStatus.FAILED, "Insufficient balance")
            jobs.createJob(id = "j-man", flowId = "f3", flowName = "Check Balance", source = JobSource.MANUAL)
            jobs.updateJobResult("j-man", JobStatus.TIMEOUT, "No answer")
            AppDatabase.getInstance(app).notificationLogDao().insert(
                NotificationLogEntity(packageName = "com.bank", appLabel = "Bank", title = "Credit alert", body = "You received 100")
            )
        }

        launchPastSetup().use {
            compose.openBottomTab("History")
            // Waits until the list shows the rows loaded from Room.
            compose.waitForText("Check Balance")

            // FAILED leaves only j-fail, so Send Money disappears.
            chip("FAILED").performClick()
            gone("Send Money")
            compose.onNodeWithText("Buy Data").assertExists()
            compose.onNodeWithText("Check Balance").assertDoesNotExist()

            // A second click clears the status; the source filter alone then narrows.
            chip("FAILED").performClick()
            chip("MANUAL").performClick()
            // MANUAL on its own leaves only j-man.
            gone("Buy Data")
            compose.onNodeWithText("Check Balance").assertExists()
            // All clears the filters, so Send Money shows again.
            chip("All").performClick()
            compose.waitForText("Send Money")

            compose.onNodeWithText("Send Money").performClick()
            // The PIN "4321" appears as four asterisks in the sent string.
            compose.waitForText("*712*611000111*5*****#") // step log, PIN masked
            compose.onNodeWithText("Confirm: 1. Yes").assertExists()
            compose.onNodeWithText("Transfer done").assertExists()
            // Returns from the job detail to the History lists.
            compose.onNodeWithContentDescription("Back").performClick()

            compose.waitForText("Notifications")
            // Switches from the job list to the notifications list.
            compose.onNodeWithText("Notifications").performClick()
            compose.waitForText("Credit alert")
            compose.onNodeWithText("Clear all").performClick()
            // Clear all deletes the logged notification, so it leaves the list.
            gone("Credit alert")
        }
    }
}

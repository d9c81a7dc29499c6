/*
 * Checks the Queue tab end to end in one Compose test. A flow saved and started through the app's
 * own repositories appears as the running job. A schedule made from the tab can be toggled and
 * deleted. A logged SMS forward shows on the SMS tab. Screen actions are confirmed by polling the
 * schedules of a QueueViewModel obtained for the activity.
 */
package com.zalbero.queue

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.features.smsforwarder.SmsBroadcastReceiver
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.openBottomTab
import com.zalbero.flows.waitForState
import com.zalbero.flows.waitForNode
import com.zalbero.flows.waitForText
import com.zalbero.ui.navigation.QueueViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import com.zalbero.data.resetAppDatabase
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: the Queue tab shows the running job, the schedules (toggle, delete) and the pending SMS forwards. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class QueueScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each test starts from an empty database, so the queue holds only what the test adds.
     */
    @Before fun freshDb() = resetAppDatabase()

    @Test
    fun queueShowsRunningJobSchedulesAndPendingForwards() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        // The graph's own singletons, through the app's injection points.
        val service = Robolectric.buildService(WebhookForegroundService::class.java).create().get()
        // onReceive is called with an action the test does not otherwise use, only so the
        // receiver's repository has been set and can be read.
        val smsRepository = SmsBroadcastReceiver().apply { onReceive(app, Intent("none")) }.repository
        // Uses the id q1 and the name Queue Flow, which the schedule picker later lists.
        val flow = FlowTemplateEntity("q1", "Queue Flow", "*100#", "[]", "ok", "fail", timeoutSeconds = 15)
        runBlocking {
            service.flowRepository.save(flow)
            smsRepository.insertLog(SmsForwardLogEntity(ruleName = "Bank rule", sender = "+15550001", body = "Credit 100"))
        }
        launchPastSetup().use { scenario ->
            lateinit var queue: QueueViewModel
            scenario.onActivity { queue = ViewModelProvider(it)[QueueViewModel::class.java] }
            // Keeps a collector on schedules in the view model's scope, so its value follows the
            // database while waitForState polls it.
            queue.schedules.launchIn(queue.viewModelScope)
            // A real run waits for the carrier's answer, so it stays the running job meanwhile.
            runBlocking { service.flowRunner.execute(flow, "", "", source = JobSource.MANUAL) }

            compose.openBottomTab("Queue")
            compose.waitForText("Running now")
            // #1 is the label shown for the single job started above.
            compose.onNodeWithText("#1").assertExists()

            compose.onNodeWithText("Schedules").performClick()
            compose.onNodeWithContentDescription("New schedule").performClick()
            compose.onNodeWithText("Select a flow").performClick()
            compose.onNodeWithText("Queue Flow").performClick()
            compose.onNodeWithText("Save Schedule").performScrollTo().performClick()
            // Saving brings the user back to the tab the schedule was made from.
            compose.waitForNode(hasText("Schedules") and isSelected())
            compose.waitForState { queue.schedules.value.size == 1 }
            // The schedule's switch is the only toggleable node on screen, and turning it off must
            // reach the stored schedule as enabled false.
            compose.onNode(isToggleable()).performClick()
            compose.waitForState { queue.schedules.value.singleOrNull()?.enabled == false }
            compose.onNodeWithContentDescription("Delete").performClick()
            // Deleting the schedule leaves the list empty.
            compose.waitForState { queue.schedules.value.isEmpty() }

            compose.onNodeWithText("SMS").performClick()
            // The pending forward is found by its sender number.
            compose.waitForText("+15550001")
        }
    }
}

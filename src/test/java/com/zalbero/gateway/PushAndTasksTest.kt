package com.zalbero.gateway

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.zalbero.MainActivity
import com.zalbero.MyApplication
import com.zalbero.core.data.repository.DeviceRegistrationStatus
import com.zalbero.data.resetAppDatabase
import com.zalbero.features.webhook.AamapayFirebaseMessagingService
import com.zalbero.features.webhook.TaskPollingWorker
import com.zalbero.stubs.gateway.GatewayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 10 and 11: gateway tasks and push messages, against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class PushAndTasksTest {
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    private lateinit var gateway: GatewayStandIn
    private lateinit var push: AamapayFirebaseMessagingService
    /**
     * Read through the service on every access, so push must be built before it is used.
     */
    private val storage get() = push.secureStorage
    private val deviceId get() = storage.deviceId

    @Before fun setUp() {
        resetAppDatabase()
        push = Robolectric.buildService(AamapayFirebaseMessagingService::class.java).create().get()
        gateway = GatewayStandIn(app).start()
        storage.gatewayUrl = gateway.url
    }

    @After fun tearDown() = gateway.close()

    private fun message(data: Map<String, String>) = RemoteMessage.Builder("gateway@fcm.googleapis.com").setData(data).build()

    @Test fun newTokenIsStoredAndSentToGateway() {
        // approve returns an API token for this device, stored as the app's own before the push
        // arrives.
        storage.apiToken = gateway.approve(deviceId)
        push.onNewToken("fcm-new-1")
        assertEquals("fcm-new-1", storage.fcmToken)
        awaitTrue { gateway.devices.getValue(deviceId).fcmToken == "fcm-new-1" }
    }

    @Test fun rejectedThenProvisionedPushUpdatesRegistration() {
        val repo = push.deviceRegistrationRepository
        push.onMessageReceived(message(mapOf("type" to "DEVICE_REJECTED", "reason" to "Duplicate device")))
        // The reason carried by the push becomes the state's message.
        assertEquals(DeviceRegistrationStatus.REJECTED to "Duplicate device", repo.state.value.status to repo.state.value.message)
        val token = gateway.approve(deviceId)
        push.onMessageReceived(message(mapOf("type" to "DEVICE_PROVISIONED", "apiToken" to token)))
        // The provisioned push writes its token to storage and turns the state ACTIVE.
        assertEquals(token to DeviceRegistrationStatus.ACTIVE, storage.apiToken to repo.state.value.status)
    }

    @Test fun wakePushFetchesTasksAndUnknownFlowIsReportedFailed() {
        storage.apiToken = gateway.approve(deviceId)
        // Queues a task naming a flow that no saved flow has; the arguments are job id, flow name,
        // number and amount.
        gateway.queueTask(deviceId, "job-w1", "no_such_flow", "0611111111", "5")
        push.onMessageReceived(message(mapOf("type" to "wake")))
        val cb = awaitValue { gateway.callbacks.poll() }
        assertEquals("/api/callback", cb.path)
        // Both jobId and taskId carry the task's id.
        assertEquals(listOf("job-w1", "job-w1", "FAILED"), listOf("jobId", "taskId", "status").map(cb.body::getString))
        assertTrue(cb.body.getString("resultMessage").contains("does not exist"))
        // Fetching removed the task from the device's queue at the gateway.
        assertTrue(gateway.devices.getValue(deviceId).tasks.isEmpty())
    }

    @Test fun appStartFetchesQueuedTasks() {
        storage.apiToken = gateway.approve(deviceId)
        gateway.queueTask(deviceId, "job-s1", "no_such_flow", "0611111111", "5")
        // Set before launch so MainActivity starts past the setup wizard; the start itself fetches
        // the queued task.
        storage.isSetupComplete = true
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            val cb = awaitValue { gateway.callbacks.poll() }
            assertEquals(listOf("job-s1", "FAILED"), listOf("jobId", "status").map(cb.body::getString))
        }
    }

    @Test fun encryptedPushWithDirectTaskIsDecryptedRunAndReported() {
        storage.apiToken = gateway.approve(deviceId)
        val phone = saveRunnableFlow(app, storage)
        // The job id under one of the other keys the push handler reads.
        val task = mapOf("job_id" to "job-p1", "flow" to "evc", "number" to "0612345678", "amount" to "15")
        push.onMessageReceived(message(gateway.sealedPushData(deviceId, task)))
        // tick pumps the USSD device, which also runs the main looper, so dialling and replies
        // advance while waiting.
        val cb = awaitValue(tick = phone::pump) { gateway.callbacks.poll() }
        assertEquals(listOf("/api/callback", "job-p1", "SUCCESS"), listOf(cb.path, cb.body.getString("jobId"), cb.body.getString("status")))
    }

    @Test fun pollingWorkerRunsQueuedTaskAndPostsSignedResult() {
        storage.apiToken = gateway.approve(deviceId)
        val phone = saveRunnableFlow(app, storage)
        // The extra receiver URL sends the result callback to /receiver/merchant instead of
        // /api/callback.
        gateway.queueTask(deviceId, "job-t1", "evc", "0612345678", "25", gateway.receiverUrl("merchant"))
        // The app's worker factory supplies the worker's dependencies.
        val worker = TestListenableWorkerBuilder<TaskPollingWorker>(app).setWorkerFactory(app.workerFactory).build()
        // doWork returns success before any callback is seen, so the run itself is awaited
        // separately below.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val cb = awaitValue(tick = phone::pump) { gateway.callbacks.poll() }
        assertEquals(listOf("/receiver/merchant", "job-t1", "SUCCESS"), listOf(cb.path, cb.body.getString("taskId"), cb.body.getString("status")))
    }
}

package com.zalbero.ussd

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.zalbero.accessibility.UssdAccessibilityService
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.ReplyStep
import com.zalbero.core.ussd.DetectionResult
import com.zalbero.core.ussd.KeywordDetector
import com.zalbero.core.ussd.PlaceholderEngine
import com.zalbero.features.webhook.WebhookForegroundService
import com.zalbero.gateway.awaitValue
import com.zalbero.stubs.device.UssdPhoneDevice
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 4 (run a flow), 22 (locked-screen dial), 23 (result notification) through the app's own graph. */
@RunWith(RobolectricTestRunner::class)
class UssdFlowTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var svc: WebhookForegroundService
    private lateinit var device: UssdPhoneDevice

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE)
        svc = Robolectric.buildService(WebhookForegroundService::class.java).create().get()
        svc.secureStorage.pin = PIN
        device = UssdPhoneDevice(app, Robolectric.setupService(UssdAccessibilityService::class.java)).also { it.connect() }
    }

    /**
     * SIM subscription 2: Robolectric has no TelephonyManager for it, so sendUssdRequest throws and the
     * engine dials by ACTION_CALL, whose dialog the accessibility service reads.
     */
    private fun flow(steps: List<String>, timeout: Int = 10, retries: Int = 0) = FlowTemplateEntity(
        id = UUID.randomUUID().toString(), name = "Send-" + UUID.randomUUID().toString().take(6),
        ussdTemplate = "*712*{number}*{amount}#",
        replyStepsJson = Json.encodeToString(ListSerializer(ReplyStep.serializer()), steps.map { ReplyStep(it) }),
        successKeywords = "transferred, successful", failureKeywords = "failed", timeoutSeconds = timeout,
        retryCount = retries, subscriptionId = 2
    )

    /** Starts the flow as the webhook server does, then runs the device until the job row is final. */
    private fun run(flow: FlowTemplateEntity, amount: String, tick: () -> Unit = device::pump): Pair<JobEntity, Set<JobStatus>> {
        val id = runBlocking {
            svc.flowRepository.save(flow)
            val f = svc.flowRunner.resolveFlow(flow.name)!!
            svc.flowRunner.execute(f, "615123456", amount, null, "ref-1", null, JobSource.WEBHOOK, false)
        }
        val seen = mutableSetOf<JobStatus>()
        val deadline = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < deadline) {
            tick()
            val job = runBlocking { svc.jobRepository.getJobById(id) }!!
            seen += job.status
            if (job.finishedAt != null) return job to seen
            Thread.sleep(10)
        }
        throw AssertionError("job $id did not finish")
    }

    @Test
    fun twoReplyStepsEndSuccessWithMaskedPinAndNotification() {
        val (job, seen) = run(flow(listOf("1", "{pin}")), "12.50")
        assertEquals(JobStatus.SUCCESS, job.status)
        assertTrue(JobStatus.RUNNING in seen)
        assertTrue(job.resultMessage, job.resultMessage.contains("12.50 transferred to 615123456. Balance \$487.50"))
        // The amount's decimal point is dialed as '*'.
        assertEquals(listOf("*712*615123456*12*50#"), device.dialed)
        val logs = runBlocking { svc.jobRepository.getStepLogsForJobOnce(job.id) }.sortedBy { it.stepIndex }
        assertEquals(listOf("*712*615123456*12*50#", "1", "****"), logs.map { it.sentString })
        assertEquals("Enter PIN:", logs[1].responseText)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The notification follows the stored result, so wait for it.
        val title = awaitValue { shadowOf(nm).allNotifications.mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }.singleOrNull { job.flowName in it } }
        assertTrue(title, title.contains("Success"))
    }

    @Test
    fun pinInTheDialCodeIsMaskedInTheStepLog() {
        val (job, _) = run(flow(emptyList()).copy(ussdTemplate = "*712*{number}*{amount}*{pin}#"), "5")
        assertEquals(listOf("*712*615123456*5*$PIN#"), device.dialed)
        val logs = runBlocking { svc.jobRepository.getStepLogsForJobOnce(job.id) }
        assertEquals(listOf("*712*615123456*5*****#"), logs.map { it.sentString })
    }

    @Test
    fun failureKeywordEndsFailed_inTheDialogOrInTheCarrierSms() {
        svc.secureStorage.pin = "1111"
        val (wrongPin, _) = run(flow(listOf("1", "{pin}")), "5")
        assertEquals(JobStatus.FAILED, wrongPin.status)
        assertEquals("Wrong PIN. Transaction failed.", wrongPin.resultMessage)

        // Too little balance: the dialog says nothing conclusive, the carrier's SMS tells the failure.
        svc.secureStorage.pin = PIN
        val (short, _) = run(flow(listOf("1", "{pin}")), "600")
        assertEquals(JobStatus.FAILED, short.status)
        // The carrier's SMS is long enough to come in two parts.
        assertTrue(short.resultMessage, short.resultMessage.contains("failed, low balance \$500.00. Top up your account, then send the transfer again."))
    }

    @Test
    fun noReplyEndsTimeoutAfterTheRetries() {
        var calls = 0
        // The network never answers: dials are caught but no dialog appears.
        val (job, _) = run(flow(listOf("1"), timeout = 1, retries = 1), "5") {
            while (true) { val i = shadowOf(app).nextStartedActivity ?: break; if (i.action == Intent.ACTION_CALL) calls++ }
        }
        assertEquals(JobStatus.TIMEOUT, job.status)
        assertEquals("Timed out at step 0", job.resultMessage)
        assertEquals(2, calls)
    }

    @Test
    fun lockedScreenDialsThroughLockedScreenDialActivity() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val (job, _) = run(flow(listOf("1", "{pin}")), "20")
        assertEquals(1, device.lockScreenLaunches)
        assertEquals(listOf("*712*615123456*20#"), device.dialed)
        assertEquals(JobStatus.SUCCESS, job.status)
    }

    @Test
    fun placeholderAndKeywordRules() {
        val p = PlaceholderEngine()
        assertEquals("*1*0615*{ref}#", p.fill("*1*{Number}*{ref}#", mapOf("number" to "0615")))
        assertEquals("PIN ****, again ****", p.maskPin("PIN 4321, again 4321", "4321"))
        assertEquals("no pin", p.maskPin("no pin", ""))
        val k = KeywordDetector()
        assertEquals(DetectionResult.FAILED, k.detect("Transfer NOT successful", "successful", "not successful, failed"))
        assertEquals(DetectionResult.SUCCESS, k.detect("Transfer Successful", " successful ,", "failed"))
        assertEquals(DetectionResult.UNKNOWN, k.detect("Request received", "successful", ""))
    }

    private companion object {
        const val PIN = "4321"
    }
}

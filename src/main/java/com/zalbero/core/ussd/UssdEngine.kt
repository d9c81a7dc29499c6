package com.zalbero.core.ussd

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.security.SecureStorage
import com.zalbero.core.system.WakeLockHelper
import com.zalbero.features.overlay.LockedScreenDialActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Core USSD automation engine.
 *
 * Flow:
 *  1. Fill placeholders into ussdTemplate
 *  2. Acquire WakeLock
 *  3. Try TelephonyManager.sendUssdRequest() (API 26+)
 *  4. If unavailable → fall back to Intent dial
 *  5. Wait for initial USSD response via UssdSessionBridge
 *  6. Submit each reply step, wait for next USSD response or SMS result
 *  7. Detect success/failure from final response
 *  8. Release WakeLock, save the job result, return it
 *
 * Reply steps are masked via PlaceholderEngine.maskPin() before they are posted to the session log.
 */
@Singleton
class UssdEngine @Inject constructor(
    @ApplicationContext private val context: Context,
    private val bridge: UssdSessionBridge,
    private val placeholderEngine: PlaceholderEngine,
    private val keywordDetector: KeywordDetector,
    private val jobRepository: JobRepository,
    private val secureStorage: SecureStorage,
    private val wakeLockHelper: WakeLockHelper
) {

    suspend fun execute(job: UssdJob): UssdResult {
        val pin = secureStorage.pin

        val rawPlaceholders = buildMap {
            putAll(job.placeholders)
            // A non-blank stored PIN overrides any "pin" entry in the job's placeholders.
            if (pin.isNotBlank()) put("pin", pin)
        }

        // For the dial string, a decimal point in the amount becomes '*'.
        val ussdPlaceholders = buildMap {
            putAll(rawPlaceholders)
            // A blank amount is left as given. "12.50" becomes "12*50" for the dial string only.
            rawPlaceholders["amount"]?.takeIf { it.isNotBlank() }?.let { raw ->
                put("amount", raw.trim().replace('.', '*'))
            }
        }
        // Any '.' left in the filled template, from any placeholder, also becomes '*'.
        val resolvedCode = placeholderEngine
            .fill(job.ussdTemplate, ussdPlaceholders)
            .replace('.', '*')

        // Reply steps use the raw values, so the amount keeps its decimal point here.
        val resolvedSteps = job.replySteps.map { step ->
            placeholderEngine.fill(step, rawPlaceholders)
        }

        if (job.dryRun) {
            bridge.postLog("[DRY RUN] Would dial: ${placeholderEngine.maskPin(resolvedCode, pin)}")
            resolvedSteps.forEachIndexed { i, step ->
                bridge.postLog("[DRY RUN] Step ${i + 1} reply: ${placeholderEngine.maskPin(step, pin)}")
            }
            return UssdResult.DryRun(resolvedCode)
        }

        jobRepository.updateJobStarted(job.jobId)
        // The wake lock covers every attempt by 30 s: each attempt waits up to the step timeout for
        // the first response and twice per reply step (reply, then step-by-step pause), plus the
        // fixed 2 s + 18 s final waits and the 2 s retry pause. The finally below releases it on
        // every exit path.
        val attemptSeconds = job.timeoutSeconds * (2L * resolvedSteps.size + 1) + 22
        wakeLockHelper.acquire(timeoutMs = (attemptSeconds * (job.retryCount + 1) + 30) * 1000L)

        // This is returned only when retryCount is negative, since then the loop body never runs.
        var lastResult: UssdResult = UssdResult.Failed("Not started", emptyList())
        try {
            // The range is inclusive, so there are retryCount + 1 attempts; retryCount = 2 gives
            // 3. Only Success stops the loop; Failed and TimedOut are retried.
            for (attempt in 0..job.retryCount) {
                if (attempt > 0) {
                    bridge.postLog("[RETRY] Attempt ${attempt + 1} of ${job.retryCount + 1}")
                    delay(2000L)
                }
                lastResult = runSession(job, resolvedCode, resolvedSteps, pin, rawPlaceholders)
                if (lastResult is UssdResult.Success) break
            }
        } finally {
            wakeLockHelper.release()
        }

        // Result types other than these three leave the job record as set by updateJobStarted.
        when (val r = lastResult) {
            is UssdResult.Success  -> jobRepository.updateJobResult(job.jobId, JobStatus.SUCCESS, r.finalResponse)
            is UssdResult.Failed   -> jobRepository.updateJobResult(job.jobId, JobStatus.FAILED, r.reason)
            is UssdResult.TimedOut -> jobRepository.updateJobResult(job.jobId, JobStatus.TIMEOUT, "Timed out at step ${r.lastStep}")
            else                   -> {}
        }
        return lastResult
    }

    // ── One attempt ───────────────────────────────────────────────────────────

    private suspend fun runSession(
        job: UssdJob,
        resolvedCode: String,
        resolvedSteps: List<String>,
        pin: String,
        rawPlaceholders: Map<String, String>
    ): UssdResult {
        val logs = mutableListOf<UssdStepLog>()
        val timeoutMs = job.timeoutSeconds * 1000L

        // Clear the bridge before every attempt so nothing from a previous attempt is taken as
        // this one's response.
        bridge.reset()
        bridge.setSessionActive(true)

        try {
            val t0 = System.currentTimeMillis()

            // ── 1. Dial ──────────────────────────────────────────────────────
            val maskedCode = placeholderEngine.maskPin(resolvedCode, pin)
            bridge.postLog("[DIAL] $maskedCode")
            // False comes from a SecurityException or any other exception, and then triggers the
            // Intent fallback.
            val dialed = tryDialViaTelephonyManager(resolvedCode, job.subscriptionId)
            if (!dialed) {
                bridge.postLog("[FALLBACK] Using Intent dial")
                dialViaIntent(resolvedCode)
            }

            // ── 2. Initial response ──────────────────────────────────────────
            val firstResponse = try {
                withTimeout(timeoutMs) {
                    bridge.awaitFirstResponse()
                }
            } catch (e: TimeoutCancellationException) {
                bridge.postLog("[TIMEOUT] No initial USSD response")
                // A missing first response reports step 0; a timeout after a reply reports the
                // 1-based step number.
                return UssdResult.TimedOut(logs, 0)
            }
            val d0 = System.currentTimeMillis() - t0
            bridge.postLog("[RESPONSE] $firstResponse")
            logs += UssdStepLog(
                stepIndex        = 0,
                sent             = maskedCode,
                response         = firstResponse,
                durationMs       = d0
            )
            jobRepository.insertStepLog(job.jobId, 0, resolvedCode, firstResponse, t0, System.currentTimeMillis(), pin)

            if (resolvedSteps.isEmpty()) {
                return finalResult(firstResponse, job, logs)
            }

            // ── 3. Submit each reply step ────────────────────────────────────
            var lastResponse = firstResponse

            for ((index, step) in resolvedSteps.withIndex()) {
                val tStep = System.currentTimeMillis()
                val maskedStep = placeholderEngine.maskPin(step, pin)
                bridge.postLog("[REPLY] $maskedStep")
                bridge.setPendingReply(step)

                if (index == resolvedSteps.lastIndex) {
                    // ── Last step ────────────────────────────────────────────
                    // First check if a USSD result arrives within 2 s.
                    val preStepResponse = lastResponse
                    // This is a fixed 2 s window. Null means nothing arrived, and the SMS wait
                    // below still runs.
                    val earlyUssd = withTimeoutOrNull(2000L) {
                        bridge.awaitUssdFinal()
                    }

                    // An early reply counts only if it differs from the previous response and is
                    // not a keypad list. A conclusive keyword match returns at once. An UNKNOWN
                    // match still goes on to the SMS wait.
                    if (earlyUssd != null && earlyUssd != lastResponse &&
                        !isKeypadOrMenuListResponse(earlyUssd)) {
                        // USSD result arrived with real content → process it immediately
                        lastResponse = earlyUssd
                        val dStep = System.currentTimeMillis() - tStep
                        bridge.postLog("[RESPONSE] $lastResponse")
                        logs += UssdStepLog(index + 1, maskedStep, lastResponse, dStep)
                        jobRepository.insertStepLog(job.jobId, index + 1, step, lastResponse, tStep, System.currentTimeMillis(), pin)
                        val earlyDetect = keywordDetector.detect(lastResponse, job.successKeywords, job.failureKeywords)
                        if (earlyDetect != DetectionResult.UNKNOWN) {
                            bridge.postLog("[INFO] Got conclusive USSD result — skipping SMS wait")
                            return finalResult(lastResponse, job, logs)
                        }
                    } else if (earlyUssd != null && earlyUssd != lastResponse) {
                        // Keypad/menu list — logged for the step but not taken as the result
                        bridge.postLog("[SKIP] Intermediate keypad/menu response ignored for result: ${earlyUssd}")
                        val dStep = System.currentTimeMillis() - tStep
                        logs += UssdStepLog(index + 1, maskedStep, earlyUssd, dStep)
                        jobRepository.insertStepLog(job.jobId, index + 1, step, earlyUssd, tStep, System.currentTimeMillis(), pin)
                    }

                    // Wait for the carrier SMS / final text
                    bridge.setSessionActive(false)
                    bridge.setWaitingForSmsResult(true)
                    bridge.postLog("[WAITING] Waiting for carrier SMS / final result...")

                    // This is a fixed 18 s wait, independent of job.timeoutSeconds. Timing out
                    // here gives null rather than TimedOut, so the last USSD response is used
                    // instead.
                    val finalMsg = withTimeoutOrNull(18000L) {
                        bridge.awaitFinalText()
                    }

                    bridge.setWaitingForSmsResult(false)

                    // A message equal to the last response adds no log entry.
                    if (finalMsg != null && finalMsg != lastResponse) {
                        lastResponse = finalMsg
                        val dStep = System.currentTimeMillis() - tStep
                        val displayMsg = if (finalMsg.contains("EVCPLUS", true) ||
                            finalMsg.contains("uwareejisay", true) || finalMsg.contains("transferred", true))
                            "[SMS] $finalMsg" else finalMsg
                        // When the early USSD reply was already logged under index + 1, the SMS
                        // result is logged under index + 2 so step indexes stay unique. With two
                        // reply steps, the early reply is logged as step 2 and the SMS as step 3.
                        val stepIdx = if (logs.any { it.stepIndex == index + 1 }) index + 2 else index + 1
                        logs += UssdStepLog(stepIdx, maskedStep, displayMsg, dStep)
                        jobRepository.insertStepLog(job.jobId, stepIdx, step, displayMsg, tStep, System.currentTimeMillis(), pin)
                    } else if (finalMsg == null) {
                        bridge.postLog("[INFO] No final SMS/USSD received — using last USSD response")
                        if (isKeypadOrMenuListResponse(lastResponse)) {
                            lastResponse = preStepResponse
                        }
                        // Log the step only if the early branch did not already log it.
                        if (logs.none { it.stepIndex == index + 1 }) {
                            val dStep = System.currentTimeMillis() - tStep
                            logs += UssdStepLog(index + 1, maskedStep, lastResponse, dStep)
                            jobRepository.insertStepLog(job.jobId, index + 1, step, lastResponse, tStep, System.currentTimeMillis(), pin)
                        }
                    }
                    // The last step never reaches the intermediate-step wait; the loop then ends
                    // and the result comes from finalResult below.
                    continue
                }

                // ── Intermediate step ────────────────────────────────────────
                try {
                    lastResponse = withTimeout(timeoutMs) {
                        bridge.awaitStepResponse()
                    }
                } catch (e: TimeoutCancellationException) {
                    bridge.postLog("[TIMEOUT] No response after reply at step ${index + 1}")
                    return UssdResult.TimedOut(logs, index + 1)
                }
                val dStep = System.currentTimeMillis() - tStep
                bridge.postLog("[RESPONSE] $lastResponse")
                logs += UssdStepLog(index + 1, maskedStep, lastResponse, dStep)
                jobRepository.insertStepLog(job.jobId, index + 1, step, lastResponse, tStep, System.currentTimeMillis(), pin)

                // Step-by-step pause
                if (job.stepByStep && index < resolvedSteps.lastIndex) {
                    bridge.setWaitingForUserContinue(true)
                    // A timeout here does not fail the session; the next step is sent anyway.
                    waitForUserContinue(timeoutMs)
                }
            }

            return finalResult(lastResponse, job, logs)

        } finally {
            // This runs on every exit, including early returns and cancellation, so no flag stays
            // set between attempts.
            bridge.setSessionActive(false)
            bridge.setWaitingForSmsResult(false)
            bridge.clearPendingReply()
        }
    }

    // ── Result detection ──────────────────────────────────────────────────────

    private suspend fun finalResult(response: String, job: UssdJob, logs: List<UssdStepLog>): UssdResult {
        // If response still looks like a prompt (not a result), treat as failure
        val lower = response.lowercase()
        // The prompt check runs before keyword detection so a session left at a PIN prompt cannot
        // count as success. The match is case-insensitive; "Enter PIN:" gives Failed.
        val isStillPrompt = (lower.contains("pin") && (lower.contains("geli") || lower.contains("enter"))) ||
                lower.contains("enter pin") ||
                lower.contains("geli pin")
        if (isStillPrompt) {
            val reason = "Session ended at PIN prompt (reply step needed): $response"
            bridge.postLog("[FAILED] $reason")
            return UssdResult.Failed(reason, logs)
        }

        return when (keywordDetector.detect(response, job.successKeywords, job.failureKeywords)) {
            DetectionResult.SUCCESS -> {
                bridge.postLog("[SUCCESS] $response")
                UssdResult.Success(response, logs)
            }
            DetectionResult.FAILED -> {
                bridge.postLog("[FAILED] $response")
                UssdResult.Failed(response, logs)
            }
            // An unmatched response counts as success, so it is not retried.
            DetectionResult.UNKNOWN -> {
                bridge.postLog("[DONE] $response")
                UssdResult.Success(response, logs)
            }
        }
    }

    /** At least four non-blank lines, each at most three characters long and without letters. */
    private fun isKeypadOrMenuListResponse(text: String): Boolean {
        // "1\n2\n3\n*" matches. Three lines or fewer never match, nor does "1. Send", which has
        // letters.
        val lines = text.trim().lines().filter { it.isNotBlank() }
        if (lines.size < 4) return false
        return lines.all { line ->
            val l = line.trim()
            l.length <= 3 && l.none { it.isLetter() }
        }
    }

    // ── Step-by-step continue ─────────────────────────────────────────────────

    /** Waits for user to tap Continue. On timeout, clears the waiting flag and returns. */
    private suspend fun waitForUserContinue(timeoutMs: Long) {
        try {
            withTimeout(timeoutMs) {
                bridge.awaitUserContinue()
            }
        } catch (e: TimeoutCancellationException) {
            bridge.setWaitingForUserContinue(false)
        }
    }

    // ── Dialling helpers ──────────────────────────────────────────────────────

    /**
     * Attempts TelephonyManager.sendUssdRequest() (API 26+), on the given subscription unless it is -1.
     * PRIMARY dial path.
     * Returns true if the call was initiated without throwing, false otherwise.
     */
    private fun tryDialViaTelephonyManager(ussdCode: String, subscriptionId: Int): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // -1 selects the default TelephonyManager and no specific subscription.
            val targetTm = if (subscriptionId != -1) {
                tm.createForSubscriptionId(subscriptionId)
            } else tm
            // The network's reply is posted to the bridge as the dialog's would be. True means only
            // that the request was issued without throwing.
            targetTm.sendUssdRequest(
                ussdCode,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(telephonyManager: TelephonyManager, request: String, response: CharSequence) {
                        bridge.postResponse(response.toString())
                    }
                },
                Handler(Looper.getMainLooper())
            )
            true
        } catch (e: SecurityException) {
            Log.e("UssdEngine", "CALL_PHONE not granted", e); false
        } catch (e: Exception) {
            Log.e("UssdEngine", "sendUssdRequest exception", e); false
        }
    }

    /**
     * Fallback: places the USSD code directly with ACTION_CALL.
     * Used when TelephonyManager.sendUssdRequest() fails.
     *
     * When the screen is not interactive or the keyguard is locked, the intent is built by
     * [LockedScreenDialActivity] instead.
     */
    private fun dialViaIntent(ussdCode: String) {
        try {
            // A direct ACTION_CALL is used only when the screen is interactive and the keyguard is
            // unlocked.
            val intent = if (wakeLockHelper.isScreenInteractive && !wakeLockHelper.isKeyguardLocked) {
                Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(ussdCode)}")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Log.d("UssdEngine", "Screen locked — using LockedScreenDialActivity")
                LockedScreenDialActivity.createIntent(context, ussdCode)
            }
            context.startActivity(intent)
            Log.d("UssdEngine", "Dialed via Intent")
        } catch (e: Exception) {
            // The failure is only logged; the caller then waits and ends with TimedOut at step 0
            // if no response comes.
            Log.e("UssdEngine", "Intent dial failed", e)
        }
    }
}

package com.zalbero.core.ussd

import android.util.Log

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * Shared state bridge between the USSD service, the flow runner
 * and the UI layer.
 *
 * ## Why Channels instead of StateFlow for async replies?
 *
 * A [StateFlow] conflates values — if two replies arrive in rapid succession,
 * the second overwrites the first. Channels queue every item so each one
 * is consumed once.
 *
 * ## Channels used
 *
 * | Channel               | Capacity  | Type              |
 * |-----------------------|-----------|-------------------|
 * | [replyChannel]        | unlimited | String            |
 * | [ussdResponseChannel] | 8         | String            |
 * | [smsResponseChannel]  | 4         | String (SMS body) |
 *
 * ## StateFlows kept for UI observation
 * [pendingReply], [sessionActive], [waitingForSmsResult], [queueSize],
 * [currentJobName], [waitingForUserContinue] remain as StateFlows because
 * these represent *current state* (boolean/count), not events.
 *
 * ## Reset safety
 * All channels are drained on [reset] to prevent stale items from a previous
 * session from being consumed by the next session.
 */
@Singleton
class UssdSessionBridge @Inject constructor() {

    // ── Async reply delivery channel ──────────────────────────────────────────

    /**
     * Replies injected by the UI for asynchronous prompts.
     *
     * The channel is unbounded, so queued replies never make the sender wait.
     */
    val replyChannel: Channel<String> = Channel(Channel.UNLIMITED)

    /** Observable pending reply for the debug panel. */
    private val _pendingReply = MutableStateFlow<String?>(null)
    /**
     * Holds only the most recent reply for display; earlier replies still queued in replyChannel
     * are not reflected here.
     */
    val pendingReply: StateFlow<String?> = _pendingReply.asStateFlow()

    // ── Response channels ─────────────────────────────────────────────────────

    /**
     * USSD dialog responses posted through [postResponse].
     *
     * Holds up to 8 unread responses; further ones are dropped with a warning.
     */
    val ussdResponseChannel: Channel<String> = Channel(8)

    /**
     * SMS bodies posted through [postSmsResponse].
     *
     * Holds up to 4 unread bodies; further ones are dropped with a warning.
     */
    val smsResponseChannel: Channel<String> = Channel(4)

    // ── State flows ───────────────────────────────────────────────────────────

    private val _sessionActive = MutableStateFlow(false)
    /**
     * Starts false; within this class only setSessionActive and reset change it.
     */
    val sessionActive: StateFlow<Boolean> = _sessionActive.asStateFlow()

    private val _waitingForSmsResult = MutableStateFlow(false)
    val waitingForSmsResult: StateFlow<Boolean> = _waitingForSmsResult.asStateFlow()

    /** Number of USSD jobs currently waiting in the queue. */
    private val _queueSize = MutableStateFlow(0)
    val queueSize: StateFlow<Int> = _queueSize.asStateFlow()

    /** Name of the job currently running, or null when idle. */
    private val _currentJobName = MutableStateFlow<String?>(null)
    val currentJobName: StateFlow<String?> = _currentJobName.asStateFlow()

    /** True while a flow is suspended waiting for the user to continue in the UI. */
    private val _waitingForUserContinue = MutableStateFlow(false)
    val waitingForUserContinue: StateFlow<Boolean> = _waitingForUserContinue.asStateFlow()

    /**
     * Human-readable log entries streamed to observers.
     *
     * [SharedFlow] without replay and with room for 100 buffered entries, so
     * every entry is delivered to collectors instead of being conflated.
     */
    private val _liveLog = MutableSharedFlow<String>(extraBufferCapacity = 100)
    /**
     * Without replay, entries emitted while nobody collects are lost. With collectors, postLog
     * suspends once 100 entries sit unread by the slowest one.
     */
    val liveLog: SharedFlow<String> = _liveLog.asSharedFlow()

    // ── Mutators ──────────────────────────────────────────────────────────────

    fun setSessionActive(active: Boolean) { _sessionActive.value = active }

    fun setWaitingForSmsResult(waiting: Boolean) { _waitingForSmsResult.value = waiting }

    fun setWaitingForUserContinue(waiting: Boolean) { _waitingForUserContinue.value = waiting }

    /**
     * The value is stored as given with no range check, so callers keep it non-negative.
     */
    fun setQueueSize(size: Int) { _queueSize.value = size }

    fun setCurrentJobName(name: String?) { _currentJobName.value = name }

    /** Emits one log entry to [liveLog]. */
    suspend fun postLog(entry: String) { _liveLog.emit(entry) }

    /**
     * Stores [reply] in state and attempts to send it through [replyChannel].
     *
     * [trySend] is non-suspending so it is safe to call from UI event handlers.
     * The channel is unbounded so [trySend] does not fail due to capacity.
     *
     * Passing `null` only clears the state; the channel is left untouched.
     */
    fun setPendingReply(reply: String?) {
        // State is updated before the send, so the debug panel shows the reply even if the send
        // fails.
        _pendingReply.value = reply
        if (reply != null) {
            val result = replyChannel.trySend(reply)
            // With unlimited capacity, trySend fails only when the channel is closed.
            if (result.isFailure) {
                Log.w("UssdSessionBridge", "replyChannel full — reply dropped: $reply")
            }
        }
    }

    /** Clears the pending reply and drains any queued replies. */
    fun clearPendingReply() {
        // Draining ends at the first empty check, so a reply sent after the loop exits stays
        // queued.
        _pendingReply.value = null
        // Drain any unread replies so stale items don't carry into next step
        while (!replyChannel.isEmpty) { replyChannel.tryReceive() }
    }

    /**
     * Posts a USSD response body to the channel.
     *
     * [trySend] is non-suspending, so the caller is never blocked.
     */
    fun postResponse(response: String) {
        // With 8 responses unread, trySend fails and the new response is discarded; the 8 older
        // ones stay queued, so the 9th arrival is the one lost.
        val result = ussdResponseChannel.trySend(response)
        if (result.isFailure) {
            // Only the first 60 characters of the response are logged.
            Log.w("UssdSessionBridge", "USSD channel full — dropped: ${response.take(60)}")
        }
    }

    /**
     * Posts a SMS response body to the channel.
     *
     * [trySend] is non-suspending, so the caller is never blocked.
     */
    fun postSmsResponse(smsBody: String) {
        // Same drop rule as postResponse with capacity 4: a 5th SMS body arriving before any is
        // read is discarded.
        val result = smsResponseChannel.trySend(smsBody)
        if (result.isFailure) {
            Log.w("UssdSessionBridge", "SMS channel full — dropped: ${smsBody.take(60)}")
        }
    }

    // ── Awaiting responses (suspend until the accessibility service or SMS receiver posts) ──

    /** The first USSD dialog text after dialing. */
    suspend fun awaitFirstResponse(): String = ussdResponseChannel.receive()

    /** The USSD dialog text that follows a typed reply. */
    suspend fun awaitStepResponse(): String = ussdResponseChannel.receive()

    /** The USSD dialog text that follows the last reply. */
    suspend fun awaitUssdFinal(): String = ussdResponseChannel.receive()

    /** Whichever comes first: the carrier SMS or a final USSD text. */
    suspend fun awaitFinalText(): String = select {
        smsResponseChannel.onReceive { it }
        ussdResponseChannel.onReceive { it }
    }

    /** Returns once [waitingForUserContinue] is false. */
    suspend fun awaitUserContinue() {
        _waitingForUserContinue.first { !it }
    }

    /** Full reset of the session state and all channels. */
    fun reset() {
        // queueSize and currentJobName are not reset here and keep their values across a session
        // reset.
        _pendingReply.value        = null
        _sessionActive.value       = false
        _waitingForSmsResult.value = false
        _waitingForUserContinue.value = false
        // Drain all channels to prevent stale data from leaking into next session
        while (!ussdResponseChannel.isEmpty) { ussdResponseChannel.tryReceive() }
        while (!smsResponseChannel.isEmpty) { smsResponseChannel.tryReceive() }
        while (!replyChannel.isEmpty) { replyChannel.tryReceive() }
    }
}

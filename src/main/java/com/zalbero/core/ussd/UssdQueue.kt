/*
 * Runs USSD jobs one at a time, in the order they are submitted. `enqueue` adds an entry to an
 * observable list and sends the job into an unbounded channel. A single coroutine, started at
 * construction, takes each job from the channel and passes it to the engine. Around each run it
 * updates the current id and name flows and the bridge. `cancel` removes the entry and marks a
 * queued id, so the consumer skips that job when it reaches it.
 */
package com.zalbero.core.ussd

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val TAG = "UssdQueue"

@Singleton
class UssdQueue @Inject constructor(
    private val engine: UssdEngine,
    private val bridge: UssdSessionBridge,
) {
    private val scope      = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With an unlimited buffer, `trySend` in `enqueue` never fails for lack of capacity.
     */
    private val jobChannel = Channel<UssdJob>(Channel.UNLIMITED)

    // Observable snapshot of the queued jobs
    private val _queueEntries = MutableStateFlow<List<QueueEntry>>(emptyList())
    val queueEntries: StateFlow<List<QueueEntry>> = _queueEntries.asStateFlow()

    private val _currentJobId = MutableStateFlow<String?>(null)
    val currentJobId: StateFlow<String?> = _currentJobId.asStateFlow()

    private val _currentJobName = MutableStateFlow<String?>(null)
    val currentJobName: StateFlow<String?> = _currentJobName.asStateFlow()

    // Read and written from the caller's thread and the IO consumer alike.
    private val runningIds   = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val cancelledIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    init {
        // This is the only reader of the channel, so jobs never run in parallel.
        scope.launch {
            for (job in jobChannel) {
                if (cancelledIds.contains(job.jobId)) {
                    // The mark is used up here, so the same id runs normally if it is queued again
                    // later.
                    cancelledIds.remove(job.jobId)
                    removeFromQueue(job.jobId)
                    Log.d(TAG, "Skipping cancelled job ${job.jobId}")
                    continue
                }
                _currentJobId.value   = job.jobId
                _currentJobName.value = job.flowName
                runningIds.add(job.jobId)
                bridge.setCurrentJobName(job.flowName)
                // The running job's entry is still in the list, so this count includes it.
                bridge.setQueueSize(_queueEntries.value.size)
                try {
                    Log.d(TAG, "Executing job ${job.jobId} (${job.flowName})")
                    engine.execute(job)
                } catch (e: Exception) {
                    Log.e(TAG, "Job ${job.jobId} threw unhandled exception", e)
                } finally {
                    // This clean-up runs whether the engine returns or throws.
                    runningIds.remove(job.jobId)
                    removeFromQueue(job.jobId)
                    _currentJobId.value   = null
                    _currentJobName.value = null
                    bridge.setCurrentJobName(null)
                    bridge.setQueueSize(_queueEntries.value.size)
                }
            }
        }
    }

    fun enqueue(job: UssdJob, source: String = "MANUAL"): Int {
        // Only a running id is refused; an id that is only queued can be added again.
        if (runningIds.contains(job.jobId)) {
            Log.w(TAG, "Job ${job.jobId} is already running")
            return -1
        }
        // With two entries already listed, the new job gets position 3.
        val position = _queueEntries.value.size + 1
        val entry = QueueEntry(job.jobId, job.flowName, source)
        _queueEntries.update { it + entry }
        bridge.setQueueSize(_queueEntries.value.size)
        jobChannel.trySend(job)
        Log.d(TAG, "Enqueued job ${job.jobId} (${job.flowName}) at position $position")
        return position
    }

    fun cancel(jobId: String) {
        // A running job is past the point where the mark is read, so it gets none; a mark left
        // for it would drop the same id when it is queued again.
        if (!runningIds.contains(jobId)) cancelledIds.add(jobId)
        removeFromQueue(jobId)
        Log.d(TAG, "Marked job $jobId for cancellation")
    }

    val queueSize: Int get() = _queueEntries.value.size

    private fun removeFromQueue(jobId: String) {
        // Every entry with this id is dropped, duplicates included.
        _queueEntries.update { list -> list.filter { it.jobId != jobId } }
        bridge.setQueueSize(_queueEntries.value.size)
    }
}

/*
 * Runs a saved USSD flow as a dry run for a test screen and streams its dialog log into one UI
 * state. Every change to that state goes through copy on a single StateFlow. The init collector
 * appends each bridge log line, and it clears the running mark when a line starts with a done
 * prefix. runFlow sets the running mark and loads the flow. It clears the log and starts execution
 * with only the inputs the flow's templates use, then polls the job record each second until the
 * job has a finish time, the mark is cleared elsewhere, or 300 polls pass.
 */
package com.zalbero.features.test

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.repository.FlowRepository
import com.zalbero.core.data.repository.JobRepository
import com.zalbero.core.ussd.FlowRunner
import com.zalbero.core.ussd.UssdSessionBridge
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@HiltViewModel
class TestViewModel @Inject constructor(
    private val flowRunner:    FlowRunner,
    private val flowRepository: FlowRepository,
    private val jobRepository: JobRepository,
    private val bridge:        UssdSessionBridge
) : ViewModel() {

    private val _uiState = MutableStateFlow(TestUiState())
    val uiState: StateFlow<TestUiState> = _uiState.asStateFlow()

    fun setFlowId(id: String) {
        _uiState.value = _uiState.value.copy(selectedFlowId = id)
    }

    init {
        viewModelScope.launch {
            bridge.liveLog.collectLatest { line ->
                val current = _uiState.value
                val newLines = current.logLines + line
                // A finishing log line can end a run before the poll in runFlow sees finishedAt.
                // For example, a line beginning "[DRY RUN]" clears isRunning, and the poll loop
                // then stops on its next check. Matching is case-sensitive, and lines arriving
                // while not running are still appended.
                val shouldStopRunning = current.isRunning && DONE_PREFIXES.any {
                    line.startsWith(it)
                }

                _uiState.value = current.copy(
                    logLines = newLines,
                    isRunning = if (shouldStopRunning) false else current.isRunning
                )
            }
        }
    }

    fun setNumber(v: String) {
        _uiState.value = _uiState.value.copy(number = v)
    }

    fun setAmount(v: String) {
        _uiState.value = _uiState.value.copy(amount = v)
    }

    fun runFlow() {
        val state = _uiState.value
        // Reads a snapshot, so a second tap while running is ignored. Running is marked before the
        // flow lookup, so a second tap during it is ignored too.
        if (state.selectedFlowId.isBlank() || state.isRunning) return
        _uiState.value = _uiState.value.copy(isRunning = true)

        viewModelScope.launch {
            // A missing flow only clears the running mark again.
            val flow = flowRepository.getFlowById(state.selectedFlowId) ?: run {
                _uiState.value = _uiState.value.copy(isRunning = false)
                return@launch
            }
            val needsNumber = requiresNumber(flow)
            val needsAmount = requiresAmount(flow)
            // The log is cleared here, so earlier lines are dropped.
            _uiState.value = _uiState.value.copy(logLines = emptyList())

            // Inputs the flow does not use are passed as empty strings. For example, a template
            // with only {number} gets amount "", even if the amount field holds text.
            val cleanNumber = if (needsNumber) state.number.trim() else ""
            val cleanAmount = if (needsAmount) state.amount.trim() else ""

            val jobId = flowRunner.execute(
                flow        = flow,
                number      = cleanNumber,
                amount      = cleanAmount,
                source      = JobSource.TEST,
                dryRun      = true,
                isBatch     = false,
                isScheduled = false
            )
            _uiState.value = _uiState.value.copy(currentJobId = jobId)

            // Strict wait tied to actual job completion in the database
            var attempts = 300 // 5 minute timeout for the entire loop
            // Post-decrement means that starting at 300 the body runs at most 300 times, and each
            // pass waits one second before reading the job. A job lookup that returns null does
            // not stop the loop; it just polls again.
            while (attempts-- > 0 && _uiState.value.isRunning) {
                delay(1000)
                val job = jobRepository.getJobById(jobId)
                if (job?.finishedAt != null) {
                    _uiState.value = _uiState.value.copy(isRunning = false)
                    break
                }
            }

            // Only reached with the mark still set after all polls run out, and clearing it lets
            // runFlow accept a new tap.
            if (_uiState.value.isRunning) {
                _uiState.value = _uiState.value.copy(
                    isRunning = false
                )
            }
        }
    }

    fun clearLog() {
        _uiState.value = _uiState.value.copy(logLines = emptyList())
    }

    companion object {
        private val DONE_PREFIXES = listOf("[SUCCESS]", "[FAILED]", "[DONE]", "[TIMEOUT]", "[DRY RUN]")
        private val NUMBER_PLACEHOLDER = Regex("""\{number\}""", RegexOption.IGNORE_CASE)
        private val AMOUNT_PLACEHOLDER = Regex("""\{amount\}""", RegexOption.IGNORE_CASE)

        /**
         * Matches {number} in any letter case, such as "{NUMBER}", in either the dial template or
         * the reply steps JSON. A null flow yields false.
         */
        fun requiresNumber(flow: FlowTemplateEntity?): Boolean {
            if (flow == null) return false
            return NUMBER_PLACEHOLDER.containsMatchIn(flow.ussdTemplate) ||
                NUMBER_PLACEHOLDER.containsMatchIn(flow.replyStepsJson)
        }

        /**
         * Same rule as requiresNumber, applied to the {amount} placeholder.
         */
        fun requiresAmount(flow: FlowTemplateEntity?): Boolean {
            if (flow == null) return false
            return AMOUNT_PLACEHOLDER.containsMatchIn(flow.ussdTemplate) ||
                AMOUNT_PLACEHOLDER.containsMatchIn(flow.replyStepsJson)
        }
    }
}

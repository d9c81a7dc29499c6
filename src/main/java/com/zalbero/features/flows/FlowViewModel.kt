/*
 * Exposes stored flow templates to the UI and writes changes through FlowRepository. The
 * repository's flow list is shared as a StateFlow that starts empty. Saves and deletes each run in
 * their own viewModelScope coroutine and return its Job. Reply steps are plain strings in the UI
 * but are stored in replyStepsJson as a JSON array of ReplyStep objects.
 */
package com.zalbero.features.flows

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.ReplyStep
import com.zalbero.core.data.repository.FlowRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@HiltViewModel
class FlowViewModel @Inject constructor(
    private val repository: FlowRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * subscriber leaves, so a brief configuration change does not restart the query.
     */
    val flows: StateFlow<List<FlowTemplateEntity>> = repository.getAllFlows().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    init {
        viewModelScope.launch {
            preloadDefaultFlows()
        }
    }

    /**
     * Omitting id generates a random UUID, so the template is saved under a new id. Pass an
     * existing id to save under that id. Callers can join the returned Job to wait for the write.
     */
    fun saveFlow(
        id: String = UUID.randomUUID().toString(),
        name: String,
        ussdTemplate: String,
        replySteps: List<String>,
        successKeywords: String,
        failureKeywords: String,
        timeoutSeconds: Int = 25,
        retryCount: Int = 0,
        subscriptionId: Int = -1
    ): Job = viewModelScope.launch {
        // Each string becomes one ReplyStep, so ["1","2"] is stored as a two-element array that
        // parseReplySteps reads back.
        val stepsJson = Json.encodeToString(
            ListSerializer(
                ReplyStep.serializer()
            ),
            replySteps.map { ReplyStep(it) }
        )
        repository.save(
            FlowTemplateEntity(
                id = id,
                name = name,
                ussdTemplate = ussdTemplate,
                replyStepsJson = stepsJson,
                successKeywords = successKeywords,
                failureKeywords = failureKeywords,
                timeoutSeconds = timeoutSeconds,
                retryCount = retryCount,
                subscriptionId = subscriptionId
            )
        )
    }

    fun deleteFlow(entity: FlowTemplateEntity): Job = viewModelScope.launch {
        repository.delete(entity)
    }

    suspend fun getFlowById(id: String) = repository.getFlowById(id)

    // Accepts either a list of ReplyStep objects or a plain list of strings.
    fun parseReplySteps(json: String): List<String> =
        try {
            // The first attempt reads the format that saveFlow writes and keeps each step's value.
            Json.decodeFromString(
                ListSerializer(
                    ReplyStep.serializer()
                ),
                json
            ).map { it.value }
        } catch (e: Exception) {
            // Falls back to a bare string array. Malformed JSON or any other shape returns an
            // empty list instead of throwing.
            try {
                Json.decodeFromString(
                    ListSerializer(
                        String.serializer()
                    ),
                    json
                )
            } catch (e: Exception) { emptyList() }
        }

    // No default flows are preloaded.
    private suspend fun preloadDefaultFlows() {
    }
}

package com.zalbero.core.ussd

import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.ReplyStep
import com.zalbero.core.data.repository.FlowRepository
import com.zalbero.core.data.repository.JobRepository
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Entry point for running a flow from any trigger (webhook, gateway task, push, schedule, test screen):
 * writes the job row, builds the [UssdJob] and queues it. The result is written to the job row later
 * by [UssdEngine].
 */
@Singleton
class FlowRunner @Inject constructor(
    private val flowRepository: FlowRepository,
    private val jobRepository: JobRepository,
    private val ussdQueue: UssdQueue,
) {

    /** The flow with this name (matched case-insensitively), or null. */
    suspend fun resolveFlow(name: String): FlowTemplateEntity? = flowRepository.getFlowByName(name)

    /**
     * Creates the job (PENDING) and enqueues it; returns the job id at once.
     *
     * @param jobId          Id given by the remote trigger; a new UUID when null or blank.
     * @param idempotencyKey Used as the job id when no [jobId] is given, so the same key names the same
     *                       job row (createJob upserts).
     * @param interactive    Pause between steps until the user continues (step-by-step mode).
     * @param isBatch        Accepted from the test screen; runs the same way.
     * @param isScheduled    Accepted from the test screen; the [source] already tells a schedule run.
     */
    suspend fun execute(
        flow: FlowTemplateEntity,
        number: String,
        amount: String,
        jobId: String? = null,
        reference: String = "",
        callbackUrl: String? = null,
        source: JobSource = JobSource.MANUAL,
        dryRun: Boolean = false,
        isBatch: Boolean = false,
        isScheduled: Boolean = false,
        idempotencyKey: String? = null,
        interactive: Boolean = false,
    ): String {
        val id = jobId?.takeIf { it.isNotBlank() }
            ?: idempotencyKey?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        jobRepository.createJob(
            id = id,
            flowId = flow.id,
            flowName = flow.name,
            source = source,
            number = number,
            amount = amount,
            reference = reference,
            callbackUrl = callbackUrl ?: "",
            isTest = source == JobSource.TEST
        )
        val job = UssdJob(
            jobId = id,
            flowName = flow.name,
            ussdTemplate = flow.ussdTemplate,
            replySteps = parseReplySteps(flow.replyStepsJson),
            placeholders = mapOf("number" to number, "amount" to amount, "reference" to reference),
            successKeywords = flow.successKeywords,
            failureKeywords = flow.failureKeywords,
            timeoutSeconds = flow.timeoutSeconds,
            retryCount = flow.retryCount,
            subscriptionId = flow.subscriptionId,
            dryRun = dryRun,
            stepByStep = interactive
        )
        ussdQueue.enqueue(job, source.name)
        return id
    }

    /** Same reading as FlowViewModel.parseReplySteps: a ReplyStep list, else plain strings, else none. */
    private fun parseReplySteps(json: String): List<String> =
        try {
            Json.decodeFromString(ListSerializer(ReplyStep.serializer()), json).map { it.value }
        } catch (e: Exception) {
            try {
                Json.decodeFromString(ListSerializer(String.serializer()), json)
            } catch (e: Exception) { emptyList() }
        }
}

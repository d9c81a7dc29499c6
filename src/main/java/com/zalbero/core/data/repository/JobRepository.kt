/*
 * Tracks each job through its lifecycle and keeps a log of its steps, on top of two DAOs.
 * createJob stores a PENDING job with its creation time. updateJobStarted marks it RUNNING, and
 * updateJobResult writes the final status. For jobs not started by a schedule that end as SUCCESS,
 * FAILED or TIMEOUT, updateJobResult also posts a notification. Step logs are keyed by job id,
 * with the PIN masked before storage. List reads come as Flows to observe, other reads as one-shot
 * suspend calls.
 */
package com.zalbero.core.data.repository

import com.zalbero.core.data.dao.JobDao
import com.zalbero.core.data.dao.StepLogDao
import com.zalbero.core.data.entities.JobEntity
import com.zalbero.core.data.entities.JobSource
import com.zalbero.core.data.entities.JobStatus
import com.zalbero.core.data.entities.StepLogEntity
import com.zalbero.core.system.ActionNotificationManager
import kotlinx.coroutines.flow.Flow
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository abstraction over JobDao and StepLogDao.
 */
@Singleton
class JobRepository @Inject constructor(
    private val jobDao: JobDao,
    private val stepLogDao: StepLogDao,
    private val actionNotificationManager: ActionNotificationManager
) {

    // ---- Jobs ----

    fun getAllJobs(): Flow<List<JobEntity>> = jobDao.getAllJobs()

    fun getRecentJobs(limit: Int = 5): Flow<List<JobEntity>> = jobDao.getRecentJobs(limit)

    suspend fun getJobById(id: String): JobEntity? = jobDao.getJobById(id)

    /**
     * Blank references return null without a query, because createJob stores "" when no reference
     * is given and a blank lookup could match any such job.
     */
    suspend fun getJobByReference(reference: String): JobEntity? = if (reference.isBlank()) null else jobDao.getJobByReference(reference)

    // ---- Step Logs ----

    fun getStepLogsForJob(jobId: String): Flow<List<StepLogEntity>> =
        stepLogDao.getStepLogsForJob(jobId)

    /**
     * One-shot snapshot of the logs, unlike the Flow above that keeps emitting.
     */
    suspend fun getStepLogsForJobOnce(jobId: String): List<StepLogEntity> =
        stepLogDao.getStepLogsForJobOnce(jobId)

    // ---- Mutations ----

    suspend fun createJob(
        id: String = UUID.randomUUID().toString(),
        flowId: String,
        flowName: String,
        source: JobSource,
        number: String = "",
        amount: String = "",
        reference: String = "",
        callbackUrl: String = "",
        isTest: Boolean = false
    ): String {
        val job = JobEntity(
            id = id,
            flowId = flowId,
            flowName = flowName,
            source = source,
            number = number,
            amount = amount,
            reference = reference,
            callbackUrl = callbackUrl,
            status = JobStatus.PENDING,
            isTest = isTest,
            createdAt = System.currentTimeMillis()
        )
        jobDao.upsert(job)
        return id
    }

    suspend fun updateJobStarted(id: String) {
        // Records the current time as the start time along with the RUNNING status.
        jobDao.updateJobStarted(id, JobStatus.RUNNING, System.currentTimeMillis())
    }

    suspend fun updateJobResult(id: String, status: JobStatus, message: String?) {
        jobDao.updateJobResult(id, status, message.orEmpty(), System.currentTimeMillis())

        // The job is read back after the update to get its source, number and amount; if that read
        // throws or finds nothing, the status stays saved but no notification is sent.
        val job = runCatching { jobDao.getJobById(id) }.getOrNull() ?: return
        if (job.source == JobSource.SCHEDULE) return
        // Only final outcomes notify; for example, a call passing RUNNING stores the status
        // silently.
        if (status != JobStatus.SUCCESS && status != JobStatus.FAILED && status != JobStatus.TIMEOUT) return

        val sourceLabel = when (job.source) {
            JobSource.MANUAL -> "Manual"
            JobSource.WEBHOOK -> "Cloud Push"
            JobSource.TEST -> "Test Run"
            JobSource.SCHEDULE -> "Schedule"
        }
        val statusLabel = when (status) {
            JobStatus.SUCCESS -> "Success"
            JobStatus.FAILED -> "Failed"
            JobStatus.TIMEOUT -> "Timed Out"
            else -> status.name
        }
        // A blank flow name falls back to a fixed title, and a null message becomes "".
        actionNotificationManager.notifyActionResult(
            actionId = job.id,
            actionTitle = job.flowName.ifBlank { "USSD Action" },
            sourceLabel = sourceLabel,
            isSuccess = status == JobStatus.SUCCESS,
            statusLabel = statusLabel,
            number = job.number,
            amount = job.amount,
            message = message.orEmpty()
        )
    }

    suspend fun insertStepLog(
        jobId: String,
        stepIndex: Int,
        sentString: String,
        responseText: String,
        sentAt: Long,
        receivedAt: Long? = null,
        pinValue: String = ""
    ) {
        // SECURITY: replace PIN with **** before persisting
        val maskedSent = if (pinValue.isNotBlank()) {
            // Every occurrence is replaced; for example, "*100*1234#" with PIN "1234" is stored as
            // "*100*****#". responseText is stored unmasked.
            sentString.replace(pinValue, "****")
        } else sentString

        stepLogDao.insert(
            StepLogEntity(
                jobId = jobId,
                stepIndex = stepIndex,
                sentString = maskedSent,
                responseText = responseText,
                sentAt = sentAt,
                receivedAt = receivedAt
            )
        )
    }

    // ---- Stats ----

    suspend fun countTodaySuccess(): Int {
        // The remainder modulo 86,400,000 ms is the time since UTC midnight, so "today" starts at
        // UTC midnight. For example, 90,000,000 ms minus 3,600,000 gives 86,400,000. The clock is
        // read twice, so a call made right at midnight can combine two readings.
        val startOfDay = System.currentTimeMillis() -
            (System.currentTimeMillis() % (24 * 60 * 60 * 1000))
        return jobDao.countByStatusSince(JobStatus.SUCCESS, startOfDay)
    }

    suspend fun countTodayFailed(): Int {
        // Uses the same UTC-midnight boundary as countTodaySuccess, so both counts cover the same
        // window.
        val startOfDay = System.currentTimeMillis() -
            (System.currentTimeMillis() % (24 * 60 * 60 * 1000))
        return jobDao.countByStatusSince(JobStatus.FAILED, startOfDay)
    }

    suspend fun countAll(): Int = jobDao.countAll()
}

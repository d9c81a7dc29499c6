package com.zalbero.features.smsforwarder

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.zalbero.core.data.dao.SmsForwarderRuleDao
import com.zalbero.core.data.entities.SmsBodyFormat
import com.zalbero.core.data.entities.SmsForwardLogEntity
import com.zalbero.core.data.entities.SmsForwardStatus
import com.zalbero.core.data.entities.SmsForwarderRuleEntity
import com.zalbero.core.data.entities.SmsHttpMethod
import com.zalbero.core.data.repository.SmsForwarderRepository
import com.zalbero.core.security.SecureHttpClientFactory
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends one queued forward: the rule's method, headers and body (JSON or FORM, from the template)
 * to its webhook URL, then marks the log row SUCCESS (2xx) or FAILED with the code and body, or
 * SKIPPED when the rule is gone or disabled. A success is broadcast as [ACTION_FORWARD_SUCCESS].
 */
@HiltWorker
class SmsForwardWorker @AssistedInject constructor(
    @Assisted private val context: Context,
    @Assisted workerParams: WorkerParameters,
    private val ruleDao: SmsForwarderRuleDao,
    private val repository: SmsForwarderRepository,
    private val httpClientFactory: SecureHttpClientFactory,
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "SmsForwardWorker"
        const val ACTION_FORWARD_SUCCESS = "com.zalbero.SMS_FORWARD_SUCCESS"
        const val KEY_LOG_ID = "LOG_ID"
        private const val KEY_RULE_ID = "RULE_ID"
        private const val KEY_RULE_NAME = "RULE_NAME"
        private const val KEY_SENDER = "SENDER"
        private const val KEY_BODY = "BODY"
        private const val KEY_MSG_TYPE = "MSG_TYPE"
        private const val KEY_SIM = "SIM"
        private const val KEY_RECEIVED_AT = "RECEIVED_AT"
        private const val MAX_RESPONSE_CHARS = 2_000

        /** The log row travels in the input data, so the worker can rewrite it without a lookup. */
        fun request(log: SmsForwardLogEntity): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(SmsForwardWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putLong(KEY_LOG_ID, log.id)
                        .putLong(KEY_RULE_ID, log.ruleId)
                        .putString(KEY_RULE_NAME, log.ruleName)
                        .putString(KEY_SENDER, log.sender)
                        .putString(KEY_BODY, log.body)
                        .putString(KEY_MSG_TYPE, log.msgType)
                        .putInt(KEY_SIM, log.simSubscriptionId)
                        .putLong(KEY_RECEIVED_AT, log.receivedAt)
                        .build()
                )
                .addTag("sms_forward")
                .build()

        fun defaultTemplate(format: SmsBodyFormat): String = when (format) {
            SmsBodyFormat.JSON ->
                "{\"sender\":\"{sender}\",\"message\":\"{body}\",\"source\":\"{source}\",\"timestamp\":{timestamp}}"
            SmsBodyFormat.FORM -> "sender={sender}&message={body}&source={source}&timestamp={timestamp}"
        }

        /**
         * Fills {sender} {body} {source} {timestamp} {sim} in the rule's template (its format's
         * default when blank). Values are JSON-string-escaped for JSON and URL-encoded for FORM.
         */
        fun renderBody(rule: SmsForwarderRuleEntity, log: SmsForwardLogEntity): String {
            val values = mapOf(
                "sender" to log.sender,
                "body" to log.body,
                "source" to log.msgType,
                "timestamp" to log.receivedAt.toString(),
                "sim" to log.simSubscriptionId.toString(),
            )
            var out = rule.bodyTemplate.ifBlank { defaultTemplate(rule.bodyFormat) }
            for ((k, v) in values) {
                val escaped = when (rule.bodyFormat) {
                    SmsBodyFormat.JSON -> JsonPrimitive(v).toString().let { it.substring(1, it.length - 1) }
                    SmsBodyFormat.FORM -> URLEncoder.encode(v, "UTF-8")
                }
                out = out.replace("{$k}", escaped)
            }
            return out
        }
    }

    override suspend fun doWork(): Result {
        val log = SmsForwardLogEntity(
            id = inputData.getLong(KEY_LOG_ID, 0),
            ruleId = inputData.getLong(KEY_RULE_ID, 0),
            ruleName = inputData.getString(KEY_RULE_NAME).orEmpty(),
            sender = inputData.getString(KEY_SENDER).orEmpty(),
            body = inputData.getString(KEY_BODY).orEmpty(),
            msgType = inputData.getString(KEY_MSG_TYPE) ?: "SMS",
            simSubscriptionId = inputData.getInt(KEY_SIM, -1),
            receivedAt = inputData.getLong(KEY_RECEIVED_AT, System.currentTimeMillis()),
        )
        val rule = ruleDao.getById(log.ruleId)
        if (rule == null || !rule.isEnabled) {
            repository.updateLog(log.copy(status = SmsForwardStatus.SKIPPED, responseBody = "Rule deleted or disabled"))
            return Result.success()
        }

        // Every outcome, including an exception, is recorded; WorkManager never retries a forward.
        val done = try {
            val (code, body) = withContext(Dispatchers.IO) { send(rule, log) }
            log.copy(
                status = if (code in 200..299) SmsForwardStatus.SUCCESS else SmsForwardStatus.FAILED,
                responseCode = code,
                responseBody = body.take(MAX_RESPONSE_CHARS),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Forward ${log.id} to ${rule.webhookUrl} failed", e)
            log.copy(status = SmsForwardStatus.FAILED, responseBody = "${e.javaClass.simpleName}: ${e.message}")
        }
        repository.updateLog(done)

        if (done.status == SmsForwardStatus.SUCCESS) {
            context.sendBroadcast(
                Intent(ACTION_FORWARD_SUCCESS).setPackage(context.packageName).putExtra(KEY_LOG_ID, log.id)
            )
        }
        return Result.success()
    }

    private fun send(rule: SmsForwarderRuleEntity, log: SmsForwardLogEntity): Pair<Int, String> {
        val contentType = when (rule.bodyFormat) {
            SmsBodyFormat.JSON -> "application/json; charset=utf-8"
            SmsBodyFormat.FORM -> "application/x-www-form-urlencoded"
        }
        val method = rule.httpMethod.name
        // GET carries no body; the template is sent with the other methods.
        val body = if (rule.httpMethod == SmsHttpMethod.GET) null
            else renderBody(rule, log).toRequestBody(contentType.toMediaType())
        val builder = Request.Builder().url(rule.webhookUrl).method(method, body)
        // headers is a JSON object of name to value; an unreadable one adds no headers.
        runCatching { Json.parseToJsonElement(rule.headers.ifBlank { "{}" }).jsonObject }.getOrNull()
            ?.forEach { (name, value) -> if (name.isNotBlank()) builder.header(name, value.jsonPrimitive.content) }
        httpClientFactory.newClient().newCall(builder.build()).execute().use { response ->
            return response.code to (response.body?.string() ?: "")
        }
    }
}

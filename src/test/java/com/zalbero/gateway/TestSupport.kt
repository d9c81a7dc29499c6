package com.zalbero.gateway

import android.content.Context
import android.os.Looper
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.FlowTemplateEntity
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The test thread is Robolectric's main thread: while waiting for work on background threads
 * (HTTP, Room, the app's IO coroutines), keep running what they post back to the main looper.
 */
fun <T : Any> awaitValue(seconds: Long = 60, probe: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("Timed out after $seconds s")
}

fun awaitTrue(seconds: Long = 60, condition: () -> Boolean) {
    awaitValue(seconds) { if (condition()) Unit else null }
}

/**
 * The flow the remote triggers name ("evc"): dial with number and amount, one confirming reply.
 * The USSD device stand-in answers its dial and reply; its final text carries a success keyword.
 */
fun saveRunnableFlow(context: Context) = runBlocking {
    AppDatabase.getInstance(context).flowDao().upsert(
        FlowTemplateEntity(
            id = "flow-evc", name = "evc", ussdTemplate = "*712*{number}*{amount}#",
            replyStepsJson = """["1"]""", successKeywords = "success,successful",
            failureKeywords = "failed,insufficient", timeoutSeconds = 10
        )
    )
}

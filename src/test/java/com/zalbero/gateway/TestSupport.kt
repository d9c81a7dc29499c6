package com.zalbero.gateway

import android.Manifest
import android.app.Application
import android.os.Looper
import com.zalbero.accessibility.UssdAccessibilityService
import com.zalbero.core.data.AppDatabase
import com.zalbero.core.data.entities.FlowTemplateEntity
import com.zalbero.core.security.SecureStorage
import com.zalbero.stubs.device.UssdPhoneDevice
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The test thread is Robolectric's main thread: while waiting for work on background threads
 * (HTTP, Room, the app's IO coroutines), keep running what they post back to the main looper
 * ([tick]; a USSD device's pump also runs it).
 */
fun <T : Any> awaitValue(seconds: Long = 60, tick: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, probe: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        tick()
        probe()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("Timed out after $seconds s")
}

fun awaitTrue(seconds: Long = 60, condition: () -> Boolean) {
    awaitValue(seconds) { if (condition()) Unit else null }
}

/**
 * The flow the remote triggers name ("evc"): dial with number and amount, confirm, then the PIN.
 * It runs on the USSD device stand-in (its carrier menu data), returned connected; pump it while waiting.
 * SIM subscription 2 has no TelephonyManager under Robolectric, so the engine dials by ACTION_CALL,
 * which the stand-in catches.
 */
fun saveRunnableFlow(app: Application, storage: SecureStorage): UssdPhoneDevice {
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
    storage.pin = "4321"
    runBlocking {
        AppDatabase.getInstance(app).flowDao().upsert(
            FlowTemplateEntity(
                id = "flow-evc", name = "evc", ussdTemplate = "*712*{number}*{amount}#",
                replyStepsJson = """["1","{pin}"]""", successKeywords = "transferred, successful",
                failureKeywords = "failed", timeoutSeconds = 10, subscriptionId = 2
            )
        )
    }
    return UssdPhoneDevice(app, Robolectric.setupService(UssdAccessibilityService::class.java)).also { it.connect() }
}

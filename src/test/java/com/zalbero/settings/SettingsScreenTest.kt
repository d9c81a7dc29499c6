package com.zalbero.settings

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MyApplication
import com.zalbero.core.security.SecureStorage
import com.zalbero.data.resetAppDatabase
import com.zalbero.data.resetFileProviderRoots
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.openBottomTab
import com.zalbero.flows.waitForText
import com.zalbero.gateway.awaitTrue
import com.zalbero.stubs.gateway.GatewayStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 17: Settings toggles and PIN are stored, the status check reaches the gateway, ids copy, the order image is shared. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsScreenTest {
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() { resetAppDatabase(); resetFileProviderRoots() } }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun settingsAreStoredCheckedCopiedAndOrderImageShared() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        GatewayStandIn(app).start().use { gateway ->
            launchPastSetup().use { scenario ->
                lateinit var storage: SecureStorage
                scenario.onActivity { storage = it.secureStorage }
                storage.gatewayUrl = gateway.url
                storage.apiToken = gateway.approve(storage.deviceId)
                storage.fcmToken = "fcm-settings-1"

                compose.openBottomTab("Settings")
                compose.waitForText("Connected ✓ — View Card") // opening checks the status with the gateway
                compose.onNodeWithText("Check").performClick()
                awaitTrue { ShadowToast.getTextOfLatestToast() == "Server Response: ACTIVE" }

                compose.onNodeWithTag("webhooksSwitch").performClick()
                compose.onNodeWithTag("soundSwitch").performClick()
                compose.onNodeWithTag("darkModeSwitch").performScrollTo().performClick()
                compose.waitForIdle()
                assertFalse(storage.isWebhooksEnabled || storage.isWebhookSoundEnabled)
                assertTrue(storage.isDarkModeEnabled && storage.darkModeFlow.value)

                val clipboard = app.getSystemService(ClipboardManager::class.java)!!
                val copy = compose.onAllNodesWithContentDescription("Copy")
                copy[0].performClick()
                assertEquals(storage.deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())
                copy[1].performClick()
                assertEquals("fcm-settings-1", clipboard.primaryClip!!.getItemAt(0).text.toString())

                compose.onNodeWithText("3. Security PIN Fill").performScrollTo().performClick()
                compose.onNodeWithTag("pinField").performTextInput("123")
                compose.onNodeWithText("Save").performClick()
                compose.waitForText("PIN must be 4–8 digits")
                assertEquals("", storage.pin)
                compose.onNodeWithTag("pinField").performTextReplacement("482910")
                compose.onNodeWithText("Save").performClick()
                compose.waitForText("PIN saved")
                assertEquals("482910", storage.pin)

                compose.onNodeWithText("Subscription").performClick()
                compose.onNodeWithText("Subscribe Yearly via WhatsApp").performClick()
                assertTrue(File(app.cacheDir, "aamapay_images/subscription_order.png").length() > 0)
                lateinit var chooser: Intent
                scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
                @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
                assertEquals("com.zalbero.fileprovider", uri.authority)
            }
        }
    }
}

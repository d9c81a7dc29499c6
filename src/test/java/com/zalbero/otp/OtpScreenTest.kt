/*
 * Drives the OTP screen of MainActivity in Compose tests, with the gateway served by
 * GatewayStandIn. setUp resets the database and FileProvider roots, starts the gateway, launches
 * past setup, writes the gateway URL and an approved token into the activity's SecureStorage, and
 * opens the OTP screen. Each test then clicks through the screen and checks the shown text, the
 * image written to the cache directory, the started chooser or the clipboard. tearDown closes the
 * activity before the gateway.
 */
package com.zalbero.otp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MainActivity
import com.zalbero.MyApplication
import com.zalbero.data.resetAppDatabase
import com.zalbero.data.resetFileProviderRoots
import com.zalbero.flows.field
import com.zalbero.flows.launchPastSetup
import com.zalbero.flows.waitForText
import com.zalbero.stubs.gateway.GatewayStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 17-19: the OTP screen, opened from the dashboard, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class OtpScreenTest {
    /**
     * An empty rule, because launchPastSetup launches the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    private lateinit var gateway: GatewayStandIn
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        resetAppDatabase()
        resetFileProviderRoots()
        gateway = GatewayStandIn(app).start()
        scenario = launchPastSetup()
        // The gateway settings go into the running activity's storage before the OTP screen is
        // opened, so the screen's requests use them.
        scenario.onActivity {
            it.secureStorage.gatewayUrl = gateway.url
            it.secureStorage.apiToken = gateway.approve(it.secureStorage.deviceId)
        }
        // Waits for the dashboard entry before clicking, then waits for the screen title, so every
        // test starts on the loaded OTP screen.
        compose.waitForText("OTP")
        compose.onNodeWithText("OTP").performClick()
        compose.waitForText("OTP Check")
    }

    @After fun tearDown() { scenario.close(); gateway.close() }

    @Test fun fetchesAndShowsTheGatewaysBalance() {
        gateway.otpBalance = 12.5
        gateway.otpMessages = 40
        compose.onNodeWithText("Fetch Balance").performClick()
        compose.waitForText("40")
        // The expected text is built with the same two-decimal format, so 12.5 is looked for as
        // $12.50. Waiting for 40 first makes sure the answer has been shown.
        compose.onNodeWithText("$${"%.2f".format(12.5)}").assertExists()
    }

    @Test fun showsTheErrorWhenTheGatewayIsUnreachable() {
        scenario.onActivity { it.secureStorage.gatewayUrl = "https://localhost:1" }   // nothing listens there
        compose.onNodeWithText("Fetch Balance").performClick()
        compose.waitForText("Balance check failed", substring = true)
        // After the error the Fetch Balance button is still on screen.
        compose.onNodeWithText("Fetch Balance").assertExists()
    }

    @Test fun generatesTheOrderImageAndOpensTheShareChooser() {
        compose.field("Amount").performTextInput("25")
        compose.field("Sending Number").performTextInput("615551234")
        compose.onNodeWithText("eDahab").performClick()
        compose.onNodeWithText("Generate & Share Order").performScrollTo().performClick()
        compose.waitForIdle()

        // The order image goes into the cache's aamapay_images folder; a non-zero length shows the
        // PNG was actually written.
        val image = File(app.cacheDir, "aamapay_images/otp_order.png")
        assertTrue(image.length() > 0)
        scenario.onActivity {
            // The started activity is a chooser wrapping the send intent. That intent carries a
            // PNG stream whose content URI comes from the app's FileProvider and names the same
            // file.
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals(Triple("image/png", "com.zalbero.fileprovider", image.name), Triple(send.type, uri.authority, uri.lastPathSegment))
        }
    }

    @Test fun docsTabCopiesTheCurlWithThisDevicesValues() {
        compose.onNodeWithText("API Docs").performClick()
        compose.onNodeWithContentDescription("Copy cURL").performClick()
        compose.waitForIdle()
        // Reads the text of the first clip item that Copy cURL placed on the clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        scenario.onActivity {
            // The copied command must use this gateway's URL and this device's token and id, read
            // from storage while the activity is live.
            assertTrue(clip.startsWith("curl -X POST \"${gateway.url}/api/otp/send\""))
            assertTrue(clip.contains("Bearer ${it.secureStorage.apiToken}") && clip.contains("X-Device-ID: ${it.secureStorage.deviceId}"))
        }
    }
}

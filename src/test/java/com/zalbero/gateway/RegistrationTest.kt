package com.zalbero.gateway

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalbero.MainActivity
import com.zalbero.core.data.repository.DeviceRegistrationStatus
import com.zalbero.data.resetAppDatabase
import com.zalbero.features.registration.RegistrationScreen
import com.zalbero.features.webhook.AamapayFirebaseMessagingService
import com.zalbero.stubs.gateway.GatewayStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 12: device registration against the stand-in gateway, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")   // a phone's screen: on Robolectric's default 470 dp the reset button is laid out with no height
class RegistrationTest {
    /**
     * Order 0 runs before the activity launch at order 1, so MainActivity opens this test's
     * database.
     */
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() = resetAppDatabase() }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var gateway: GatewayStandIn
    /**
     * Reached through the launched activity, so it is valid only after the compose rule has
     * started it.
     */
    private val storage get() = compose.activity.secureStorage

    @Before fun setUp() {
        gateway = GatewayStandIn(compose.activity.application).start()
        storage.gatewayUrl = gateway.url
        // Sent with the registration; the gateway's record is checked against it below.
        storage.fcmToken = "fcm-reg-1"
    }

    @After fun tearDown() = gateway.close()

    @Test fun registerPendingThenApprovedThenResetWithNewId() {
        val firstId = storage.deviceId
        // Shows only the registration screen, bypassing the app's navigation.
        compose.activity.setContent { RegistrationScreen(onNavigateBack = {}) }
        compose.onNodeWithText("Register device").performClick()
        // The gateway's reply reaches the screen after the gateway has stored the device.
        awaitTrue { compose.onAllNodesWithText("PENDING").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("PENDING" to "fcm-reg-1", gateway.devices.getValue(firstId).let { it.status to it.fcmToken })

        // The admin approves; the screen's 30 s status poll picks the token up.
        val token = gateway.approve(firstId)
        // Advances the main looper's clock by 31 s, one second past the poll interval, so the
        // status poll fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The token is stored before the screen's state turns ACTIVE.
        awaitTrue { storage.apiToken == token && compose.onAllNodesWithText("ACTIVE").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Reset and register a new ID").performClick()
        // Reset makes a new device id and registers again, so the gateway holds a PENDING record
        // under the new id.
        awaitTrue { gateway.devices[storage.deviceId]?.status == "PENDING" }
        assertNotEquals(firstId, storage.deviceId)
        // The old API token is cleared by the reset.
        assertEquals("", storage.apiToken)
        awaitTrue { compose.onAllNodesWithText(storage.deviceId).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun statusCheckAfterRemoteRevokeWipesToken() = runBlocking {
        val repo = Robolectric.buildService(AamapayFirebaseMessagingService::class.java).create().get().deviceRegistrationRepository
        storage.apiToken = gateway.approve(storage.deviceId)
        // fetchDeviceStatus returns the gateway's status string for this device.
        assertEquals("ACTIVE", repo.fetchDeviceStatus())
        gateway.revoke(storage.deviceId)
        assertEquals("REVOKED", repo.fetchDeviceStatus())
        // A REVOKED answer empties the stored token and moves the state to REJECTED.
        assertEquals("" to DeviceRegistrationStatus.REJECTED, storage.apiToken to repo.state.value.status)
    }
}

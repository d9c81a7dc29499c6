/*
 * Drives the Test screen end to end under Robolectric. A flow is saved through FlowViewModel, and
 * the Flows tab opens the Test action on its card. After a number is entered, the dry run writes
 * log lines with that number filled into both the dial template and the reply step.
 */
package com.zalbero.flows

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.zalbero.features.flows.FlowViewModel
import com.zalbero.data.resetAppDatabase
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 5: the Test screen, opened from a flow card, runs the flow dry and shows the live log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class TestModeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun freshDb() = resetAppDatabase()

    @Test
    fun runGivesDryRunLogWithPlaceholdersFilled() = launchPastSetup().use { scenario ->
        scenario.onActivity {
            // Saved through the activity's ViewModel, so the Flows list loads it from Room.
            ViewModelProvider(it)[FlowViewModel::class.java].saveFlow(
                name = "Airtime", ussdTemplate = "*100*{number}#", replySteps = listOf("{number}"),
                successKeywords = "ok", failureKeywords = "fail"
            )
        }
        compose.openBottomTab("Flows")
        compose.waitForText("Airtime")
        compose.onNodeWithContentDescription("Test").performClick()
        // Run stays off until the number the template needs is given.
        compose.onNodeWithText("Run Test Flow").assertIsNotEnabled()
        // This one number fills {number} in both the template and reply step 1.
        compose.field("Phone Number (e.g. 03001234567)").performTextInput("0700111222")
        compose.onNodeWithText("Run Test Flow").performClick()
        // Polls for up to 10 s, because the log lines appear asynchronously after the click.
        compose.waitForText("[DRY RUN] Would dial: *100*0700111222#")
        compose.waitForText("[DRY RUN] Step 1 reply: 0700111222")
    }
}

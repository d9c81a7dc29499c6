/*
 * End-to-end Robolectric test of first launch on a reset database. The app should open on the
 * setup wizard. The test walks through it, granting only the call permission, and checks that
 * setup completion is stored and the dashboard appears. A second launch must go straight to the
 * dashboard. There, every bottom bar label has to lay out on one line at 360dp, and the Queue tab
 * must open without the wizard coming back.
 */
package com.zalbero

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalbero.data.resetAppDatabase
import com.zalbero.flows.bottomTab
import com.zalbero.flows.openBottomTab
import com.zalbero.flows.waitForText
import com.zalbero.ui.navigation.bottomNavItems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1 and 2: app start through the launcher intent, the setup wizard, then the dashboard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a phone does
@Config(qualifiers = "w360dp-h740dp")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApplication>()
    /**
     * Declared as a getter so each launch builds a fresh launcher intent. The !! fails fast if the
     * manifest declares no launcher activity.
     */
    private val launch get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Each test starts from an empty database, so the wizard is shown.
     */
    @Before fun freshDb() = resetAppDatabase()

    @Test fun firstRunWizardThenDashboardWhichARestartKeeps() {
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.onNodeWithText("Welcome to ZalbeRo").assertExists()
            compose.onNodeWithText("Start").performClick()
            // Call permission: skippable while missing; granted in system settings, the step sees it on resume.
            compose.onNodeWithText("Grant permission").assertExists()
            // The permission is granted through Robolectric's shadow. Cycling to STARTED and back
            // to RESUMED fires ON_RESUME, whose recheck turns "Grant permission" into "Next".
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            compose.onNodeWithText("Next").performClick()
            // Skips the notification, accessibility and battery steps, none of which is granted
            // here.
            repeat(3) { compose.onNodeWithText("Skip").performClick() }
            compose.onNodeWithText("All set").assertExists()
            compose.onNodeWithText("Done").performClick()
            compose.waitForText("Connection to Server")
            // Completion has to be persisted, not only shown, for the second launch to skip the
            // wizard.
            scenario.onActivity { assertTrue(it.secureStorage.isSetupComplete) }
        }
        // A second launch in the same test checks that the stored flag opens the dashboard
        // directly.
        ActivityScenario.launch<MainActivity>(launch).use {
            compose.waitForText("Connection to Server")
            // Each bottom bar label fits its item on one line at 360dp.
            bottomNavItems.forEach { item ->
                val layouts = mutableListOf<TextLayoutResult>()
                compose.onNode(bottomTab(item.label))
                    .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
                assertEquals(item.label, 1 to item.label.length, layouts.single().run { lineCount to getLineEnd(0) })
            }
            compose.openBottomTab("Queue")
            // Opening a tab must not bring the wizard back.
            compose.onNodeWithText("Welcome to ZalbeRo").assertDoesNotExist()
        }
    }
}

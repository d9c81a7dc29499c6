package com.zalbero.flows

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalbero.MainActivity
import com.zalbero.MyApplication
import com.zalbero.features.flows.FlowViewModel
import kotlinx.coroutines.flow.launchIn
import org.junit.Assert.assertEquals
import com.zalbero.data.resetAppDatabase
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opens the app past the setup wizard: a first start marks setup complete, the second lands on the dashboard. */
internal fun launchPastSetup(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<MyApplication>()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    ActivityScenario.launch<MainActivity>(launch).use { s -> s.onActivity { it.secureStorage.isSetupComplete = true } }
    return ActivityScenario.launch(launch)
}

/** Bottom bar items are tabs whose icon semantics give way to the label. */
internal fun bottomTab(label: String) =
    hasText(label) and hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

internal fun ComposeTestRule.openBottomTab(label: String) = onNode(bottomTab(label)).performClick()

internal fun ComposeTestRule.field(label: String) = onNode(hasText(label) and hasSetTextAction())

internal fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher) = waitUntil(10_000) {
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitForNode(hasText(text, substring = substring))

/**
 * Waits for app state that no node shows (a ViewModel's Room flow). Under Robolectric waitUntil does not run the
 * main looper, where those flows deliver, so each check waits for idle first.
 */
internal fun ComposeTestRule.waitForState(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Job 3: flows listed, created, edited and deleted after confirmation through the screens; Room holds the result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class FlowScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun freshDb() = resetAppDatabase()

    /** The flow list is back: the name stands on a card, not in the edit screen's field that saving leaves. */
    private fun listShows(name: String) = compose.waitForNode(hasText(name) and !hasSetTextAction())

    @Test
    fun flowIsCreatedEditedAndDeletedAfterConfirm() = launchPastSetup().use { scenario ->
        lateinit var vm: FlowViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[FlowViewModel::class.java] }
        vm.flows.launchIn(vm.viewModelScope) // keeps the Room query live for the checks below
        fun stored() = vm.flows.value

        compose.openBottomTab("Flows")
        compose.onNodeWithContentDescription("New flow").performClick()
        compose.field("Flow Name").performTextInput("Balance")
        compose.field("USSD Template").performTextInput("#123#")
        compose.onNodeWithText("Save Flow").performScrollTo().performClick()
        compose.onNodeWithText("Must start with * and contain {number}").assertExists()
        assertEquals(0, stored().size)

        compose.field("USSD Template").performTextReplacement("*123*{number}#")
        compose.onNodeWithText("Add Reply Step").performScrollTo().performClick()
        compose.field("Reply 1").performScrollTo().performTextInput("1")
        compose.field("Success Keywords").performScrollTo().performTextInput("successful")
        compose.onNodeWithText("Save Flow").performScrollTo().performClick()
        compose.waitForState { stored().size == 1 }
        val created = stored().single()
        assertEquals("*123*{number}#", created.ussdTemplate)
        assertEquals(listOf("1"), vm.parseReplySteps(created.replyStepsJson))
        assertEquals("successful", created.successKeywords)

        listShows("Balance")
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitForNode(hasText("*123*{number}#") and hasSetTextAction())
        compose.field("Flow Name").performTextReplacement("Balance check")
        compose.onNodeWithText("Save Flow").performScrollTo().performClick()
        compose.waitForState { stored().singleOrNull()?.name == "Balance check" }
        // Same id, and every loaded field goes back unchanged.
        assertEquals(created.copy(name = "Balance check", createdAt = 0), stored().single().copy(createdAt = 0))

        listShows("Balance check")
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertEquals(1, stored().size)
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForState { stored().isEmpty() }
    }
}

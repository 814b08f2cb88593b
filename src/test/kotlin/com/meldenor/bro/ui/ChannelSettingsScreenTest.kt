package com.meldenor.bro.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import com.meldenor.bro.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelSettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openAddDialog() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Channels").performClick()
        rule.onNodeWithContentDescription("Add a stream to monitor").performClick()
    }

    // Store writes and resolves finish on the main looper, so the looper is run between checks.
    private fun waitFor(text: String, present: Boolean = true) =
        rule.waitUntil(5_000) {
            rule.waitForIdle()
            rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
        }

    @Test
    fun addedStreamShowsInTheListAndOnTheMonitorUntilRemoved() {
        openAddDialog()
        rule.onNodeWithText("Custom URL").performClick()
        rule.onNodeWithText("Stream URL (https://… .m3u8)").performTextInput("https://hls.example/live.m3u8")
        rule.onNodeWithText("Label (optional)").performTextInput("Stand-in")
        rule.onNodeWithText("Add").performClick()
        waitFor("https://hls.example/live.m3u8")
        pressBack()
        pressBack()
        waitFor("Stand-in")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Channels").performClick()
        rule.onNodeWithContentDescription("Remove this channel").performClick()
        waitFor("Stand-in", present = false)
        rule.onNodeWithText("No channels yet", substring = true).assertExists()
    }

    @Test
    fun emptyChannelNameIsRefusedWithTheResolversMessage() {
        openAddDialog()
        rule.onNodeWithText("Add").performClick()
        waitFor("Enter a valid Kick channel name.")
        rule.onNodeWithText("No channels yet", substring = true).assertExists()
    }
}

package com.meldenor.bro.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso.pressBack
import com.meldenor.bro.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheMonitor() {
        rule.onNodeWithContentDescription("Settings").assertExists()
        rule.onNodeWithText("No streams yet. Add one under Settings → Channels.").assertExists()
    }

    @Test
    fun eachSubScreenOpensAndItsBackButtonReturnsToSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
        for (screen in listOf("Channels", "Audio sources", "Import from Stream", "Updates", "About")) {
            rule.onNodeWithText(screen).performClick()
            rule.onNodeWithText("Settings").assertDoesNotExist()
            rule.onNodeWithText(screen).assertExists()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Settings").assertExists()
        }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    fun licensesListTheLibrariesAndSystemBackWalksUp() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("Open-source licenses").performClick()
        for (library in listOf("AndroidX Media3 (ExoPlayer, HLS)", "Coil", "OkHttp", "kotlinx.coroutines")) {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(library))
        }
        pressBack()
        rule.onNodeWithText("About").assertExists()
        pressBack()
        rule.onNodeWithText("Settings").assertExists()
        pressBack()
        rule.onNodeWithContentDescription("Settings").assertExists()
    }
}

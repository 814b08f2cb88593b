package com.meldenor.bro.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun toggleReachesThePrefsStore() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Battery stats"))
        // The switch must show the stored value (off) before it is flipped.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Battery stats") and isOff()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Battery stats").performClick()
        val store = BroPrefsStore(rule.activity.application)
        // The store's edit finishes on the main looper, so the looper is run between reads.
        rule.waitUntil(5_000) {
            rule.waitForIdle()
            runBlocking { store.showBatteryStats.first() }
        }
    }
}

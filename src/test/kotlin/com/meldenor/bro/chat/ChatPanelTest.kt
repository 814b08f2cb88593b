/*
 * Renders ChatPanel in a Compose test under Robolectric with the full BroApplication. It checks
 * that a Rumble chat line served by a local MockWebServer shows up with its sender, and that a tab
 * labelled Rumble exists. The rule chain registers a bare ComponentActivity with the shadow
 * package manager before the compose rule launches it. The test then points prefs at the server
 * and stores one monitored Rumble stream before setting content.
 */
package com.meldenor.bro.chat

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.meldenor.bro.BroApplication
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MonitoredStreamStore
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BroApplication::class)
class ChatPanelTest {
    private val rule = createComposeRule()

    /** The compose rule starts a bare ComponentActivity, which the app's manifest doesn't declare. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val app = ApplicationProvider.getApplicationContext<BroApplication>()
        // Runs as the outer rule, so the activity is registered before the compose rule tries to
        // start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Hands back the base statement unchanged; only the registration side effect is needed.
        base
    }.around(rule)
    private val rumble = MockWebServer()

    @After
    fun tearDown() = rumble.close()

    @Test
    fun showsAMessageWithItsSender() {
        // Every request gets the same one-line chat answer, built with rumbleChatBody from
        // BroChatEngineTest's file in this package.
        rumble.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse(200, body = rumbleChatBody(listOf("viewer" to "hello")))
        }
        rumble.start()
        val app = ApplicationProvider.getApplicationContext<BroApplication>()
        runBlocking {
            BroPrefsStore(app).setRumbleApiUrl(rumble.url("/api").toString())
            MonitoredStreamStore(app).mutate { listOf(MonitoredStream("r", "", "Rumble", MonitoredPlatform.RUMBLE, "rumble")) }
        }
        rule.setContent { ChatPanel() }
        // A substring match, because the node's text holds the sender and the content together as
        // viewer: hello; the wait gives up after ten seconds.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("viewer: hello", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Rumble").assertExists()
    }
}

/*
 * Drives the application under Robolectric: preference and store writes made through runBlocking
 * must start or stop the foreground service, host or unhost audio web sources, and make the
 * notification's exit action shut things down. The app reacts to store changes asynchronously, so
 * each test idles the main looper and polls with waitFor. Private fields of the web-source host
 * and the chat engine are read by reflection to see what is hosted and whether exit was requested.
 */
package com.meldenor.bro

import android.app.Activity
import android.app.Notification
import android.os.Looper
import android.webkit.WebView
import com.meldenor.bro.audio.AudioSourcesViewModel
import com.meldenor.bro.audio.BroAudioSourceStore
import com.meldenor.bro.chat.BroForegroundService
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MonitoredStreamStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The application class the manifest names, set here so the test does not hang on the manifest.
@RunWith(RobolectricTestRunner::class)
@Config(application = BroApplication::class)
class BroApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as BroApplication
    private val prefs = BroPrefsStore(app)
    private val rumble = MockWebServer()
    private val service = BroForegroundService::class.java.name

    // The stores outlive each test's app, and so do the earlier apps collecting them: clear them
    // first, let those apps settle, then forget the service calls they made.
    @Before
    fun reset() {
        runBlocking {
            BroAudioSourceStore(app).mutate { emptyList() }
            MonitoredStreamStore(app).mutate { emptyList() }
            prefs.setBackgroundChatEnabled(false)
            prefs.setAlertsMuted(false)
        }
        // Ten rounds of idling with short sleeps give collectors on other threads time to react to
        // the cleared stores before the service records are dropped, so a late start or stop is
        // not counted by the test that follows.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(app).clearStartedServices()
        // Each read of nextStoppedService removes one recorded stop, so the loop empties the queue
        // and later checks see only stops made during the test itself.
        while (shadowOf(app).nextStoppedService != null) continue
    }

    @After
    fun close() = rumble.close()

    private fun waitFor(what: String, cond: () -> Boolean) {
        // 250 rounds with 20 ms sleeps bound the wait at about five seconds plus idle time before
        // the condition is reported as never met.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("never: $what")
    }

    private fun hosted(): List<WebView> {
        val host = app.getAudioWebSourceHost()
        // Reads the host's private hosted map and each entry's webView field by reflection;
        // renaming either field breaks this helper at run time, not at compile time.
        val map = host.javaClass.getDeclaredField("hosted").apply { isAccessible = true }.get(host) as Map<*, *>
        return map.values.map { h -> h!!.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(h) as WebView }
    }

    private fun hostAudioSource(): WebView {
        val url = "https://alerts.example/widget"
        assertTrue(AudioSourcesViewModel(app).add(url, "Alerts"))
        waitFor("WebView on $url") { hosted().singleOrNull()?.let { shadowOf(it).lastLoadedUrl } == url }
        return hosted().single()
    }

    @Test
    fun backgroundChatStartsTheForegroundServiceAndStopsItWhenTurnedOff() {
        rumble.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse(200, Headers.headersOf(), "{}")
        }
        rumble.start()
        runBlocking {
            prefs.setRumbleApiUrl(rumble.url("/chat").toString())
            // Points Rumble at the mock server, which answers every request with 200 and an empty
            // JSON object, and adds one monitored Rumble stream so background chat has something
            // to run.
            MonitoredStreamStore(app).mutate { listOf(MonitoredStream("r", "", "Rumble", MonitoredPlatform.RUMBLE, "bro")) }
            prefs.setBackgroundChatEnabled(true)
        }
        Robolectric.buildActivity(Activity::class.java).setup()
        waitFor("service started") { shadowOf(app).peekNextStartedService()?.component?.className == service }

        // Builds the service from the recorded start intent and runs a start command so it posts
        // its foreground notification, whose text and single exit action are then checked.
        val controller = Robolectric.buildService(BroForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.background_chat_notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.notification_action_exit), notification.actions.single().title)

        runBlocking { prefs.setBackgroundChatEnabled(false) }
        waitFor("service stopped") { shadowOf(app).nextStoppedService?.component?.className == service }
        controller.destroy()
    }

    @Test
    fun audioSourceIsHostedUntilAlertsAreMuted() {
        Robolectric.buildActivity(Activity::class.java).setup()
        val view = hostAudioSource()
        runBlocking { prefs.setAlertsMuted(true) }
        waitFor("unhosted") { hosted().isEmpty() }
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    @Test
    fun exitActionFinishesTheActivityAndShutsEngineAndHostDown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = hostAudioSource()
        val controller = Robolectric.buildService(BroForegroundService::class.java).create().startCommand(0, 1)
        val exit = shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent

        // Delivering the exit action's saved intent as a second start command must finish the
        // activity, destroy the hosted WebView and set the engine's private exitRequested flow to
        // true.
        controller.withIntent(shadowOf(exit).savedIntent).startCommand(0, 2)
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(view).wasDestroyCalled())
        val engine = app.getChatEngine()
        val exitRequested = engine.javaClass.getDeclaredField("exitRequested").apply { isAccessible = true }.get(engine)
        assertEquals(true, (exitRequested as MutableStateFlow<*>).value)
        controller.destroy()
    }
}

/*
 * Runs AudioWebSourceHost under Robolectric with a MutableStateFlow of sources and a fake service
 * controller that records start and stop calls. The hosted WebViews are inspected through
 * reflection. The tests check that an enabled source is hosted only while the app is visible and
 * that disabling it destroys the view and stops the service. They also check that a renderer crash
 * is followed by a new WebView after a delay.
 */
package com.meldenor.stream.core.websourcehost

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceMode
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioWebSourceHostTest {
    private val url = "https://alerts.example/widget"
    private val sources = MutableStateFlow(listOf(WebSource("a", "A", url, true, WebSourceMode.AUDIO_ONLY)))
    private val calls = ArrayList<String>()
    /**
     * The config's content text, "text", is what the fake controller records as "start text".
     */
    private val host = AudioWebSourceHost(
        RuntimeEnvironment.getApplication(),
        sources,
        AudioWebSourceNotificationConfig(Activity::class.java, 0, "app", "text", 0, "Exit", {}),
        object : AudioWebSourceServiceController {
            override fun start(context: Context, config: AudioWebSourceNotificationConfig) = calls.add("start ${config.contentText}")
            override fun stop(context: Context) { calls.add("stop") }
        },
    )

    private fun hosted(): List<WebView> {
        // Reads the private field "hosted" and each entry's "webView" field by name; renaming
        // either breaks these tests.
        val map = host.javaClass.getDeclaredField("hosted").apply { isAccessible = true }.get(host) as Map<*, *>
        return map.values.map { h -> h!!.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(h) as WebView }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun hostsEnabledSourceWhileVisibleAndUnhostsItWhenDisabled() {
        host.bind()
        idle()
        // bind() alone hosts nothing while the app is not visible.
        assertEquals(0, hosted().size)
        host.setAppVisible(true)
        // No idle() is needed here: becoming visible hosts the view at once.
        val view = hosted().single()
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertEquals(listOf("start text"), calls)

        sources.value = sources.value.map { it.copy(enabled = false) }
        idle()
        assertEquals(0, hosted().size)
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertEquals(listOf("start text", "stop"), calls)
    }

    @Test
    fun recreatesWebViewAfterRendererCrash() {
        host.bind()
        host.setAppVisible(true)
        val first = hosted().single()
        // Simulates a renderer crash with a null detail, and the view is dropped immediately.
        shadowOf(first).webViewClient.onRenderProcessGone(first, null)
        assertEquals(0, hosted().size)
        // Runs the main-looper tasks due within 1000 ms, after which a new view is hosted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        val second = hosted().single()
        assertNotSame(first, second)
        assertEquals(url, shadowOf(second).lastLoadedUrl)
        // The service stays up through the back-off.
        assertEquals(listOf("start text"), calls)
    }
}

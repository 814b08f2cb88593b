/*
 * Runs BroChatEngine under Robolectric against a local MockWebServer that answers as the Rumble
 * Live Stream API. setUp points the Rumble API URL in prefs at that server and stores one
 * monitored Rumble stream. Each engine gets collectors on tabs and messagesBySource in a
 * main-dispatcher scope, and waitFor advances the main looper's clock so polling and saving run.
 * The tests cover chat reaching its tab and the merged view and surviving into a later engine,
 * YouTube chat from StubServer, which new lines TTS speaks, and the hide flags of
 * ChatPanelViewModel.mergeAll.
 */
package com.meldenor.bro.chat

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.chat.BroChatEngine.Companion.RUMBLE_SOURCE_KEY
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MonitoredStreamStore
import com.meldenor.bro.preview.YouTubeChannelResolver
import com.meldenor.bro.preview.YouTubeVideoInfoClient
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatSegment
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StubServer

/** A Rumble Live Stream API answer with one live stream whose chat holds [chat] (user to text). */
internal fun rumbleChatBody(chat: List<Pair<String, String>>): String {
    // Each pair becomes one {username, text} object in the order given; an empty list yields an
    // empty recent_messages array.
    val lines = JSONArray(chat.map { (user, text) -> JSONObject().put("username", user).put("text", text) })
    val stream = JSONObject().put("is_live", true).put("chat", JSONObject().put("recent_messages", lines))
    return JSONObject().put("livestreams", JSONArray().put(stream)).toString()
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BroChatEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = BroPrefsStore(app)
    private val rumble = MockWebServer()
    private val watchers = CoroutineScope(Dispatchers.Main)

    /** What the Rumble API answers: these chat lines (user to text), or a 500 when null. */
    @Volatile private var rumbleChat: List<Pair<String, String>>? = listOf("viewer" to "hello")

    @Before
    fun setUp() = runBlocking {
        // Answers every request, whatever its path, from the current rumbleChat, so a test changes
        // what the engine sees just by reassigning that field; null gives status 500 with an empty
        // chat body.
        rumble.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse(if (rumbleChat == null) 500 else 200, body = rumbleChatBody(rumbleChat.orEmpty()))
        }
        rumble.start()
        // The engine takes its Rumble endpoint from prefs, so from here on it polls this server.
        prefs.setRumbleApiUrl(rumble.url("/api").toString())
        // One monitored Rumble stream gives the engine its single chat source.
        MonitoredStreamStore(app).mutate { listOf(MonitoredStream("r", "", "Rumble", MonitoredPlatform.RUMBLE, "rumble")) }
    }

    @After
    fun tearDown() {
        // The collectors are cancelled before the server is closed.
        watchers.cancel()
        rumble.close()
    }

    /** Runs the main looper, its clock half a second further each round, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // At most 400 rounds, each moving the looper clock 500 ms, so about 200 s of looper time
        // and about 8 s of real sleep before failing.
        repeat(400) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        throw AssertionError("timed out")
    }

    /**
     * The collectors live in the watchers scope on the main looper that waitFor idles, and stay
     * until tearDown cancels that scope.
     */
    private fun engine() = BroChatEngine(app, YouTubeVideoInfoClient(OkHttpClient())).also { engine ->
        watchers.launch { engine.tabs.collect {} }
        watchers.launch { engine.messagesBySource.collect {} }
    }

    /**
     * Content of the Rumble lines in arrival order, with divider entries left out.
     */
    private fun BroChatEngine.texts() = messagesBySource.value[RUMBLE_SOURCE_KEY].orEmpty().filterNot { it.isDivider }.map { it.content }

    @Test
    fun chatReachesItsTabAndTheMergeAndOutlivesTheEngine() {
        val engine = engine()
        waitFor { engine.texts() == listOf("hello") }
        assertEquals(listOf(ChatTab(RUMBLE_SOURCE_KEY, "Rumble", MonitoredPlatform.RUMBLE)), engine.tabs.value)
        // The server now returns the old line plus a new one; the merged view must hold each
        // exactly once.
        rumbleChat = listOf("viewer" to "hello", "other" to "again")
        waitFor {
            ChatPanelViewModel.mergeAll(engine.messagesBySource.value).filterNot { it.isDivider }
                .map { it.sender to it.content } == listOf("viewer" to "hello", "other" to "again")
        }
        // Saved every 15 s; the next engine starts from the saved buffer while Rumble is down.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(10) }
        // The first engine saw 20 s of looper time (40 rounds of 500 ms). With the server now
        // failing, the new engine can show both lines only from the buffer that engine saved.
        rumbleChat = null
        val next = engine()
        waitFor { next.texts() == listOf("hello", "again") }
    }

    @Test
    fun socketChatIsFoldedIntoItsSource() {
        // Started only for this test and stopped in finally, so the other tests never reach it.
        StubServer.start()
        try {
            runBlocking {
                // A YouTube API key plus a monitored YouTube stream give the engine a YouTube chat
                // source; this list replaces the Rumble stream from setUp.
                prefs.setYoutubeApiKey("k")
                MonitoredStreamStore(app).mutate {
                    listOf(MonitoredStream("y", YouTubeChannelResolver.embedUrl("StandInTube"), "Tube", MonitoredPlatform.YOUTUBE, "StandInTube"))
                }
            }
            val engine = engine()
            // The expected source key joins the platform name and the channel, twice, with colons.
            val key = "YOUTUBE:StandInTube:StandInTube"
            fun lines() = engine.messagesBySource.value[key].orEmpty().map { it.isDivider to it.content }
            // The first page comes as one batch, closed by the history divider; later lines one by one.
            waitFor { lines() == listOf(false to "hello from youtube", true to "loaded from history") }
            assertEquals(listOf(ChatTab(key, "StandInTube", MonitoredPlatform.YOUTUBE)), engine.tabs.value)
            // Queues one more line on the server; it must arrive after the history divider as a
            // single plain line.
            StubServer.queueChat(StubServer.YOUTUBE, "StandInTube", "Tube Fan", "one more")
            waitFor { lines().lastOrNull() == (false to "one more") }
        } finally {
            StubServer.stop()
        }
    }

    @Test
    fun ttsSpeaksNewLinesInTheChosenVoiceSkippingBotsAndCommands() {
        runBlocking {
            // TTS and the voice name are set in prefs before the engine exists.
            prefs.setChatTtsEnabled(true)
            prefs.setChatTtsVoiceName("chosen")
        }
        // Registers a voice under that name on the shadow TTS so it can be selected.
        ShadowTextToSpeech.addVoice(Voice("chosen", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val engine = engine()
        // Marks the engine resumed before the lines meant to be spoken arrive.
        engine.setResumed(true)
        // Waits for the first poll's hello, so that it is already seen; the assertions below
        // expect only lines arriving after this point to be spoken.
        waitFor { engine.texts().isNotEmpty() }
        // Of the three new lines, the one from fossabot is skipped as a bot and !uptime as a
        // command, so new line is the only text expected in spokenTextList.
        rumbleChat = listOf("viewer" to "hello", "fossabot" to "bot line", "viewer" to "!uptime", "viewer" to "new line")
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Fires the init callback by hand; the assertions expect the line spoken, and in the
        // chosen voice, once init succeeds.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("new line"), tts.spokenTextList)
        assertEquals("chosen", tts.currentVoice.name)
    }

    @Test
    fun hideFiltersDropTheirKindOfLine() {
        // Builds a Twitch line whose id also serves as its epochMs, so merge order follows the
        // ids; with no segments given, the content becomes one Text segment.
        fun line(id: String, sender: String, content: String, vararg segments: ChatSegment) =
            ChatMessage(id, sender, content, null, epochMs = id.toLong(), platform = ChatPlatform.TWITCH,
                segments = segments.toList().ifEmpty { listOf(ChatSegment.Text(content)) })
        val lines = listOf(
            line("1", "viewer", "hi there"),
            line("2", "nightbot", "follow the channel"),
            line("3", "viewer", "Kappa", ChatSegment.Emote("25", "Kappa")),
            line("4", "viewer", "!uptime"),
            line("5", "viewer", "🎉🎉"),
        )
        // The four Booleans go to mergeAll's hide flags in order; the assertions below show which
        // line each flag drops.
        fun kept(vararg hide: Boolean) = ChatPanelViewModel.mergeAll(mapOf("t" to lines), hide[0], hide[1], hide[2], hide[3]).map { it.id }
        assertEquals(listOf("1", "2", "3", "4", "5"), kept(false, false, false, false))
        assertEquals(listOf("1", "3", "4", "5"), kept(true, false, false, false))
        assertEquals(listOf("1", "2", "4", "5"), kept(false, true, false, false))
        assertEquals(listOf("1", "2", "3", "5"), kept(false, false, true, false))
        assertEquals(listOf("1", "2", "3", "4"), kept(false, false, false, true))
    }
}

/*
 * Runs the app's view models and chat engine against StubServer, which is started once for the
 * class and stopped after it. The stream test adds one channel per platform, then waits on tile
 * info, chat messages and third-party emotes until the expected values appear, switching live
 * state and videos through StubServer and the prefs store. Flows are collected in a
 * Main-dispatcher scope so their values update; that scope and the view models are cleared after
 * each test. The update test runs a check against the manifest the server serves.
 */
package com.meldenor.bro

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.meldenor.bro.preview.AddOutcome
import com.meldenor.bro.preview.MultiPreviewViewModel
import com.meldenor.bro.update.BroUpdateCheck
import com.meldenor.bro.update.BroUpdateCheckState
import com.meldenor.bro.update.BroUpdateCheckViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.StubServer

/** The app's own view models and chat engine, pointed at the stand-in for the outside servers (stubs/). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS runs on the JDK's provider
class StandInTest {
    private val app = ApplicationProvider.getApplicationContext<BroApplication>()
    private val viewModels = ViewModelStore()
    private val watchers = CoroutineScope(Dispatchers.Main)

    @After
    fun tearDown() {
        watchers.cancel()
        viewModels.clear()
    }

    /**
     * Polls done up to 600 times, sleeping 20 ms and advancing the main looper by 200 ms each time
     * so main-thread timers fire quickly; on timeout the state lambda's value goes into the error
     * message.
     */
    private fun waitFor(state: () -> Any? = { null }, done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        throw AssertionError("timed out: ${state()}")
    }

    @Test
    fun addsAStreamOfEachPlatformShowsItLiveAndReceivesItsChat() {
        val vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[MultiPreviewViewModel::class.java]
        val engine = app.getChatEngine()
        // The monitor is on screen, so the engine leaves re-resolving YouTube to the monitor's poll.
        engine.setResumed(true)
        engine.setMonitorVisible(true)
        StubServer.setLive(StubServer.YOUTUBE, "StandInTube", false)
        runBlocking {
            BroPrefsStore(app).setVideosEnabled(false)
            BroPrefsStore(app).setYoutubeApiKey("stand-in-key")
            assertEquals(AddOutcome.Added, vm.addKickChannel("standinkick"))
            assertEquals(AddOutcome.Added, vm.addTwitchChannel("standintwitch"))
            assertEquals(AddOutcome.Added, vm.addYouTubeChannel("@StandInTube"))
            assertEquals(AddOutcome.Added, vm.addRumble("https://rumble.com/-livestream-api/get-data?key=standinrumble"))
        }
        watchers.launch { vm.tileInfo.collect {} }
        watchers.launch { engine.messagesBySource.collect {} }
        watchers.launch { engine.thirdPartyEmotesBySource.collect {} }
        // Collects every non-divider message across all sources as sender and content pairs, so
        // the checks ignore order and source.
        fun said() = engine.messagesBySource.value.values.flatten().filterNot { it.isDivider }.map { it.sender to it.content }.toSet()
        // With videos off only YouTube is polled; going live there writes the embed URL and brings its chat.
        waitFor({ vm.tileInfo.value }) { vm.tileInfo.value.values.singleOrNull()?.live == false }
        StubServer.setLive(StubServer.YOUTUBE, "StandInTube", true)
        // Once YouTube is live its single tile must report 300 viewers, a count that reappears in
        // the set of four checked later.
        waitFor({ vm.tileInfo.value }) { vm.tileInfo.value.values.singleOrNull()?.viewerCount == 300 }
        waitFor(::said) { "Tube Fan" to "hello from youtube" in said() }

        runBlocking { BroPrefsStore(app).setVideosEnabled(true) }
        // With videos on, the wait ends only when all four tiles exist and every one reports live.
        waitFor({ vm.tileInfo.value }) { vm.tileInfo.value.size == 4 && vm.tileInfo.value.values.all { it.live == true } }
        assertEquals(setOf(120, 75, 300, 33), vm.tileInfo.value.values.map { it.viewerCount }.toSet())
        waitFor(::said) { said().containsAll(listOf("kickfan" to "hello from kick", "rumblefan" to "hello from rumble")) }
        // Queuing one more Kick message checks that chat keeps arriving after the first messages.
        StubServer.queueChat(StubServer.KICK, "standinkick", "kickfan", "one more")
        waitFor { "kickfan" to "one more" in said() }
        // 7TV and BTTV global emotes join the channel's own.
        waitFor({ engine.thirdPartyEmotesBySource.value }) {
            engine.thirdPartyEmotesBySource.value.values.any { it.keys.containsAll(listOf("standinPog", "standinBttv", "standinkickHype")) }
        }
    }

    @Test
    fun updateCheckReadsTheStandInManifest() {
        val vm = BroUpdateCheckViewModel()
        vm.check()
        waitFor { vm.state.value is BroUpdateCheckState.Done }
        // The check must end in Available carrying the version name from the served manifest.
        assertEquals(BroUpdateCheckState.Done(BroUpdateCheck.Available("0.1.399")), vm.state.value)
    }

    companion object {
        @JvmStatic @BeforeClass fun startStandIn() = StubServer.start()

        @JvmStatic @AfterClass fun stopStandIn() = StubServer.stop()
    }
}

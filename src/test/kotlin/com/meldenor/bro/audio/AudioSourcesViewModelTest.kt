/*
 * Checks that AudioSourcesViewModel writes to the same BroAudioSourceStore the test reads. A
 * plain-http URL is refused, while a padded https URL and name are trimmed and stored enabled in
 * AUDIO_ONLY mode. Toggling and removing a source reach the store, and an add is refused once
 * twelve sources exist. Writes land asynchronously, so each check polls the store while idling the
 * main looper.
 */
package com.meldenor.bro.audio

import android.os.Looper
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioSourcesViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = BroAudioSourceStore(app)

    /**
     * Runs up to 200 rounds about 20 ms apart, so roughly four seconds. Each round idles the main
     * looper so queued main-thread work runs, then reads the stored list and returns the first one
     * that satisfies [until]; if none does, the test fails.
     */
    private fun stored(until: (List<WebSource>) -> Boolean): List<WebSource> {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val list = runBlocking { store.audioSources.first() }
            if (until(list)) return list
            Thread.sleep(20)
        }
        throw AssertionError("store never matched")
    }

    @Test
    fun addsTogglesAndRemovesSourcesRefusingBadUrlsAndTheCap() {
        // Empties the store first so that single() below sees only the source this test adds.
        runBlocking { store.mutate { emptyList() } }
        val vm = AudioSourcesViewModel(app)
        assertFalse(vm.add("http://alerts.example/a", "A"))
        // Padding around URL and name is accepted; the expected values below show both come back
        // trimmed.
        assertTrue(vm.add("  https://alerts.example/a ", " A "))
        val added = stored { it.isNotEmpty() }.single()
        assertEquals(listOf("A", "https://alerts.example/a", "true", "AUDIO_ONLY"),
            listOf(added.name, added.url, "${added.enabled}", added.mode.name))

        vm.setEnabled(added.id, false)
        stored { it.singleOrNull()?.enabled == false }
        vm.remove(added.id)
        stored { it.isEmpty() }

        // Writes twelve sources straight into the store, bypassing the view model, so the add of a
        // thirteenth below must be refused.
        runBlocking { store.mutate { List(12) { WebSource("s$it", "", "https://alerts.example/$it", true, WebSourceMode.AUDIO_ONLY) } } }
        // Starts a collector so vm.sources picks up the twelve stored entries; the loop after it
        // waits until the value shows all of them before the add is tried.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.sources.collect {} }
        repeat(200) { if (vm.sources.value.size < 12) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertFalse(vm.add("https://alerts.example/13", "13"))
    }
}

/*
 * Tests BroBackupImportViewModel importing a sealed settings backup read through a content URI
 * registered on the shadow content resolver. runImport passes the file and password to import with
 * add callbacks that record each call, then idles the main looper until the state leaves Working.
 * A good file must apply channels through the callbacks, chat prefs and audio sources, and clear
 * the pending URI. A wrong password keeps the URI for another try, and non-backups and oversized
 * files are refused.
 */
package com.meldenor.bro.settings

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.audio.BroAudioSourceStore
import com.meldenor.bro.preview.AddOutcome
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.settingsbackup.sealBackup
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceMode
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroBackupImportViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = BroBackupImportViewModel(app)
    private val added = mutableListOf<String>()
    private val uri = Uri.parse("content://backups.test/bro.backup")

    /**
     * Setting values are objects tagged by t: string values are tagged s and Booleans b.
     */
    private fun s(v: String) = JSONObject().put("t", "s").put("v", v)

    private fun b(v: Boolean) = JSONObject().put("t", "b").put("v", v)

    /**
     * Plaintext with format and version, two channel settings, three chat settings and one audio
     * source serialised as JSON text inside a string value; kick_slug is padded and is expected to
     * arrive trimmed.
     */
    private val plaintext = JSONObject()
        .put("format", "meldenor-settings-backup")
        .put("version", 1)
        .put(
            "appSettings",
            JSONObject()
                .put("kick_slug", s(" somekick "))
                .put("twitch_channel", s("sometwitch"))
                .put("chat_text_size", s("LARGE"))
                .put("chat_timestamps", b(true))
                .put("chat_tts_enabled", b(true))
                .put(
                    "web_sources_json",
                    s(JSONArray().put(JSONObject().put("id", "import-test-alerts").put("name", "Alerts")
                        .put("url", "https://alerts.example/page").put("enabled", true).put("mode", "AUDIO_ONLY")).toString()),
                ),
        ).toString()

    /**
     * Returns the state once the import has finished, or whatever it is when the rounds run out.
     */
    private fun runImport(file: ByteArray, password: String): BroBackupImportViewModel.State {
        // Registered on every call, so each runImport reads its own bytes through the same URI.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(file))
        // Marks the URI pending, so the tests can check whether import keeps or clears it.
        vm.setPendingUri(uri)
        vm.import(
            uri,
            password.toCharArray(),
            addKick = { added += "kick:$it"; AddOutcome.Added },
            addTwitch = { added += "twitch:$it"; AddOutcome.Added },
            addRumble = { added += "rumble:$it"; AddOutcome.Added },
        )
        // The import hops between worker threads and the main looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Returns as soon as the state is anything but Working; 500 rounds of 10 ms give about
            // five seconds.
            if (vm.state.value !is BroBackupImportViewModel.State.Working) return vm.state.value
            Thread.sleep(10)
        }
        return vm.state.value
    }

    @Test
    fun importsChannelsAudioSourceAndChatSettings() {
        // Sealed and opened with the same password.
        val state = runImport(sealBackup(plaintext, "hunter2").toString().toByteArray(), "hunter2")

        assertEquals(
            BroBackupImportViewModel.State.Success("Kick: applied. Twitch: applied. 1 audio source(s) added."),
            state,
        )
        // The Rumble callback is never called, since the backup holds no Rumble setting.
        assertEquals(listOf("kick:somekick", "twitch:sometwitch"), added)
        val prefs = BroPrefsStore(app)
        runBlocking {
            assertEquals(ChatTextSize.LARGE, prefs.chatTextSize.first())
            assertEquals(true, prefs.chatTimestamps.first())
            assertEquals(true, prefs.chatTtsEnabled.first())
            // The source keeps the id, name, URL, enabled flag and mode it had in the backup.
            assertTrue(
                WebSource("import-test-alerts", "Alerts", "https://alerts.example/page", true, WebSourceMode.AUDIO_ONLY)
                    in BroAudioSourceStore(app).audioSources.first(),
            )
        }
        assertNull(vm.pendingUri.value)
    }

    @Test
    fun wrongPasswordAsksAgainWithTheSameFile() {
        val state = runImport(sealBackup(plaintext, "hunter2").toString().toByteArray(), "hunter3")

        // A wrong password applies nothing and keeps the URI so the same file can be tried again.
        assertEquals(BroBackupImportViewModel.State.Error("Wrong password, or the file is corrupted."), state)
        assertEquals(uri, vm.pendingUri.value)
        assertEquals(emptyList<String>(), added)
    }

    @Test
    fun aFileThatIsNotABackupOrTooLargeSaysSo() {
        // Bytes that are not a sealed backup at all are refused, and the pending URI is cleared.
        assertEquals(
            BroBackupImportViewModel.State.Error("This isn't a Dual IRL Stream settings backup."),
            runImport("%PDF-1.7".toByteArray(), "pw"),
        )
        assertNull(vm.pendingUri.value)
        // A sealed text that isn't a settings backup inside fails the same way.
        assertEquals(
            BroBackupImportViewModel.State.Error("This isn't a Dual IRL Stream settings backup."),
            runImport(sealBackup("{\"format\":\"other\"}", "pw").toString().toByteArray(), "pw"),
        )
        // A file one byte over 4 MiB is refused as too large.
        assertEquals(
            BroBackupImportViewModel.State.Error("That file is too large to be a Dual IRL Stream backup."),
            runImport(ByteArray(4 * 1024 * 1024 + 1), "pw"),
        )
    }
}

/*
 * Writes preferences through the store and reads them back from its flows under Robolectric. The
 * first test shows that the API key and Rumble URL are stored trimmed and that an empty URL stays
 * empty; the second shows that an import writes only the fields it is given and leaves the rest as
 * they were.
 */
package com.meldenor.bro

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChatTextSize
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BroPrefsStoreTest {
    private val store = BroPrefsStore(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun preferencesReadBackAsWritten() = runBlocking {
        store.setChatHideBots(true)
        store.setChatTextSize(ChatTextSize.EXTRA_LARGE)
        store.setChatTtsVoiceName("en-gb-x-rjs-local")
        store.setVideosEnabled(true)
        // The key and URL are written with surrounding spaces here and checked as trimmed below.
        store.setYoutubeApiKey("  AIzaKey ")
        store.setRumbleApiUrl(" https://rumble.com/-livestream-api/get-data?key=k ")
        assertEquals(true, store.chatHideBots.first())
        assertEquals(ChatTextSize.EXTRA_LARGE, store.chatTextSize.first())
        assertEquals("en-gb-x-rjs-local", store.chatTtsVoiceName.first())
        assertEquals(true, store.videosEnabled.first())
        assertEquals("AIzaKey", store.youtubeApiKey.first())
        assertEquals("https://rumble.com/-livestream-api/get-data?key=k", store.rumbleApiUrl.first())
        store.setRumbleApiUrl("")
        assertEquals("", store.rumbleApiUrl.first())
    }

    @Test
    fun importWritesOnlyTheFieldsItCarries() = runBlocking {
        store.setChatHideBots(true)
        store.setChatTtsSkipEmotes(false)
        val none: Boolean? = null
        // Null arguments leave their preferences untouched, which is why hide-bots and skip-emotes
        // keep the values set just above, while the size, timestamps flag and voice name are
        // written and the key arrives trimmed.
        store.applyImportedChatFields(
            ChatTextSize.LARGE, false, none, none, none, none, none, none, none, none,
            none, none, none, none, none, none, "voice", none, " key ",
        )
        assertEquals(ChatTextSize.LARGE, store.chatTextSize.first())
        assertEquals(false, store.chatTimestamps.first())
        assertEquals(true, store.chatHideBots.first())
        assertEquals(false, store.chatTtsSkipEmotes.first())
        assertEquals("voice", store.chatTtsVoiceName.first())
        assertEquals("key", store.youtubeApiKey.first())
    }
}

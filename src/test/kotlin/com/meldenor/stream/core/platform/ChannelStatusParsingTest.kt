/*
 * Checks the Rumble and YouTube JSON status parsers. Each payload must map to Live (with viewers,
 * start time and counts), to Offline, or to null for an unreadable or empty answer.
 */
package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChannelStatusParsingTest {
    @Test
    fun rumbleStatus() {
        val live = """{"followers":{"num_followers":7},"livestreams":[{"is_live":true,"watching_now":12,
            "created_on":"2024-05-01T18:00:00+00:00","likes":3}]}"""
        // The created_on time becomes 1714586400000 epoch ms. Likes come from the livestream entry
        // and followers from the followers object.
        assertEquals(ChannelStatus.Live(12, 1714586400000L, likes = 3, followers = 7), parseRumbleStatus(live))
        assertEquals(ChannelStatus.Offline, parseRumbleStatus("""{"livestreams":[{"is_live":false}]}"""))
        // Malformed JSON gives null rather than throwing.
        assertNull(parseRumbleStatus("{oops"))
    }

    @Test
    fun youTubeStatus() {
        fun body(details: String) = """{"items":[{"id":"v","liveStreamingDetails":$details}]}"""
        assertEquals(
            ChannelStatus.Live(1234, 1714586400000L),
            parseYouTubeStatus(body("""{"actualStartTime":"2024-05-01T18:00:00Z","concurrentViewers":"1234"}""")),
        )
        // Without concurrentViewers the stream is still Live, with null viewers.
        assertEquals(ChannelStatus.Live(null, 1714586400000L), parseYouTubeStatus(body("""{"actualStartTime":"2024-05-01T18:00:00Z"}""")))
        // An actualEndTime makes it Offline even though a start time is present.
        assertEquals(ChannelStatus.Offline, parseYouTubeStatus(body("""{"actualStartTime":"2024-05-01T18:00:00Z","actualEndTime":"2024-05-01T19:00:00Z"}""")))
        assertEquals(ChannelStatus.Offline, parseYouTubeStatus(body("""{"scheduledStartTime":"2024-06-01T18:00:00Z"}""")))
        // No items gives null, which is kept apart from Offline.
        assertNull(parseYouTubeStatus("""{"items":[]}"""))
    }
}

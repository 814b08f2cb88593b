/*
 * Checks MonitoredStreams.normalizeUrl: surrounding spaces are trimmed, the scheme comes back
 * lowercase and the host keeps its case, while http, a missing scheme or an empty host each give
 * null.
 */
package com.meldenor.bro.preview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MonitoredStreamsTest {
    @Test
    fun customUrlMustBeHttpsWithAHost() {
        assertEquals("https://Cdn.Example/live.m3u8", MonitoredStreams.normalizeUrl("  HTTPS://Cdn.Example/live.m3u8 "))
        assertNull(MonitoredStreams.normalizeUrl("http://cdn.example/live.m3u8"))
        assertNull(MonitoredStreams.normalizeUrl("cdn.example/live.m3u8"))
        assertNull(MonitoredStreams.normalizeUrl("https:///live.m3u8"))
    }
}

/*
 * Covers the web-source JSON codec, the https-only URL check, upsert with its 12-entry limit, and
 * the recreate policy used after a renderer crash.
 */
package com.meldenor.stream.core.websource

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSourceTest {
    /**
     * Source "b" is disabled and all others are enabled, so round-trips cover both values.
     */
    private fun source(id: String, url: String = "https://alerts.example/$id") =
        WebSource(id, "Name $id", url, enabled = id != "b", mode = WebSourceMode.AUDIO_ONLY)

    @Test
    fun codecReadsBackWhatItWrote() {
        val list = listOf(source("a"), source("b"))
        assertEquals(list, WebSourceCodec.parse(WebSourceCodec.encode(list)))
    }

    @Test
    fun parseSkipsBrokenEntriesAndBadJson() {
        val json = """[{"id":"a","url":"https://x.example","mode":"AUDIO_ONLY"},{"id":"b","url":"https://x.example","mode":"OTHER"},
            {"url":"https://x.example","mode":"AUDIO_ONLY"},7]"""
        // Only "a" survives: "b" has an unknown mode, the third entry has no id, and 7 is not an
        // object. A missing name becomes "" and a missing enabled becomes true.
        assertEquals(listOf(WebSource("a", "", "https://x.example", true, WebSourceMode.AUDIO_ONLY)), WebSourceCodec.parse(json))
        // Unparseable text gives an empty list rather than an exception.
        assertEquals(emptyList<WebSource>(), WebSourceCodec.parse("not json"))
    }

    @Test
    fun onlyHttpsUrlsWithAHostAreAllowed() {
        assertTrue(isAllowedWebSourceUrl("https://alerts.example/widget?x=1"))
        // Rejected: plain http, a javascript: scheme, https without a host, file:, and a host
        // containing a space.
        for (bad in listOf("http://alerts.example", "javascript:alert(1)", "https://", "file:///sdcard/a", "https://a b.example")) {
            assertFalse(bad, isAllowedWebSourceUrl(bad))
        }
    }

    @Test
    fun upsertReplacesByIdAndRefusesBadUrlAndTheThirteenth() {
        val list = listOf(source("a"), source("b"))
        val renamed = source("a").copy(name = "New")
        // Upsert replaces the entry with the same id in place, keeping the list order.
        assertEquals(listOf(renamed, source("b")), WebSourceCodec.upsertInto(list, renamed))
        assertNull(WebSourceCodec.upsertInto(list, source("c", url = "http://alerts.example/c")))
        val full = (1..12).map { source("s$it") }
        // Twelve entries is full, so a new id gives null, while replacing an existing entry still
        // succeeds.
        assertNull(WebSourceCodec.upsertInto(full, source("c")))
        assertEquals(full, WebSourceCodec.upsertInto(full, source("s3")))
    }

    @Test
    fun recreatePolicyRetriesWithGrowingDelayThenGivesUp() {
        val gaveUp = ArrayList<String>()
        val policy = WebSourceRecreatePolicy(onGiveUp = { gaveUp += it })
        // The delay doubles from 1000 ms with each failure. The fourth failure gives up and calls
        // onGiveUp once with the id.
        assertEquals(
            listOf(RecreateDecision.Retry(1_000), RecreateDecision.Retry(2_000), RecreateDecision.Retry(4_000), RecreateDecision.GiveUp),
            List(4) { policy.onRendererGone("a") },
        )
        assertEquals(listOf("a"), gaveUp)
        // Failure counts are kept per id.
        assertEquals(0, policy.failureCount("b"))
        // forget clears the count, so the next failure starts again at 1000 ms.
        policy.forget("a")
        assertEquals(RecreateDecision.Retry(1_000), policy.onRendererGone("a"))
    }
}

/*
 * Runs ThirdPartyEmoteFetcher against a loopback MockWebServer whose dispatcher replays queued
 * responses per request path. Each test can script a sequence of answers per endpoint and count
 * the requests made. The fetcher's three base URLs are path prefixes on that one server, so the
 * paths served below are the fetcher's own paths under /7tv, /bttv and /gql.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ThirdPartyEmote
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThirdPartyEmoteFetcherTest {
    /**
     * Port 0 asks for any free port, and the server starts when the test instance is built.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val bodies = ConcurrentHashMap<String, MutableList<MockResponse>>()

    init {
        server.dispatcher = object : Dispatcher() {
            // Each request takes the next queued response for its exact encoded path. An unknown
            // path or an emptied queue answers 404.
            override fun dispatch(request: RecordedRequest): MockResponse =
                bodies[request.url.encodedPath]?.removeFirstOrNull() ?: MockResponse(code = 404)
        }
    }

    private fun serve(path: String, vararg responses: MockResponse) {
        // Replaces any queue already set for the path rather than adding to it.
        bodies[path] = responses.toMutableList()
    }

    private val fetcher = ThirdPartyEmoteFetcher(
        OkHttpClient(),
        sevenTvBaseUrl = server.url("/7tv").toString(),
        bttvBaseUrl = server.url("/bttv").toString(),
        twitchGqlUrl = server.url("/gql").toString(),
    )

    @After
    fun tearDown() = server.close()

    @Test
    fun parsesSevenTvAndBttvSetsSevenTvFirst() = runBlocking {
        serve("/7tv/users/twitch/123", MockResponse(body = """{"emote_set":{"emotes":[{"id":"s1","name":"Pog"}]}}"""))
        serve(
            "/bttv/cached/users/twitch/123",
            MockResponse(body = """{"channelEmotes":[{"id":"b1","code":"Kek"}],"sharedEmotes":[{"id":"b2","code":"Lul"}]}"""),
        )
        serve("/7tv/emote-sets/global", MockResponse(body = """{"emotes":[{"id":"g1","name":"Wave"}]}"""))
        serve("/bttv/cached/emotes/global", MockResponse(body = """[{"id":"g2","code":"Hi"}]"""))
        // 7TV channel emotes come first, then BTTV's channel emotes, then its shared ones. Each
        // image URL is built from the emote id: a 2x WebP on 7TV's CDN and a 2x image on BTTV's.
        assertEquals(
            listOf(
                ThirdPartyEmote("Pog", "https://cdn.7tv.app/emote/s1/2x.webp"),
                ThirdPartyEmote("Kek", "https://cdn.betterttv.net/emote/b1/2x"),
                ThirdPartyEmote("Lul", "https://cdn.betterttv.net/emote/b2/2x"),
            ),
            fetcher.channelEmotes("twitch", "123"),
        )
        // Global emotes keep the same 7TV-first order.
        assertEquals(listOf("Wave", "Hi"), fetcher.globalEmotes().map { it.code })
    }

    @Test
    fun notFoundIsAskedOnceAndOtherFailuresAreRetriedOnce() = runBlocking {
        // Kick channels have no BTTV set: only 7TV is asked, and its 404 is not retried.
        assertEquals(emptyList<ThirdPartyEmote>(), fetcher.channelEmotes("kick", "9"))
        // Nothing was queued, so that single request got the dispatcher's 404.
        assertEquals(1, server.requestCount)
        serve("/7tv/users/twitch/5", MockResponse(code = 500), MockResponse(body = """{"emote_set":{"emotes":[{"id":"s","name":"A"}]}}"""))
        serve("/bttv/cached/users/twitch/5", MockResponse(code = 500), MockResponse(code = 503))
        assertEquals(listOf("A"), fetcher.channelEmotes("twitch", "5").map { it.code })
        // Five requests: the earlier one, 7TV's 500 and then a successful retry, and BTTV's 500
        // and then 503. BTTV's second failure adds no emotes but does not discard 7TV's.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun twitchUserIdIsNotFoundOnlyOnAnAffirmativeNullUser() = runBlocking {
        serve(
            "/gql",
            MockResponse(body = """{"data":{"user":{"id":"55"}}}"""),
            MockResponse(body = """{"data":{"user":null}}"""),
            MockResponse(body = """{"data":{"user":null},"errors":[{"message":"x"}]}"""),
            MockResponse(code = 500),
        )
        // The four queued answers map in order. A user object gives Found, and a null user with no
        // errors gives NotFound. A null user alongside an errors array gives Failed, and an HTTP
        // 500 also gives Failed.
        assertEquals(
            listOf(IdLookup.Found("55"), IdLookup.NotFound, IdLookup.Failed, IdLookup.Failed),
            List(4) { fetcher.resolveTwitchUserId("login") },
        )
    }
}

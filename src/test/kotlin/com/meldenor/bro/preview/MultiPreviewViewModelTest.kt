/*
 * Tests MultiPreviewViewModel's add, remove and polling paths with real resolver HTTP calls routed
 * to a local server. Hosts sets the JVM's https proxy and trust store properties so requests to
 * the listed service hosts go through a loopback CONNECT tunnel into a MockWebServer that speaks
 * TLS with a certificate for those hosts. answer picks a canned reply by path from replies, which
 * a test may change mid-run. Main is swapped for a single-thread executor and prefs and store are
 * reset before each test; tearDown restores the properties and the main dispatcher.
 */
package com.meldenor.bro.preview

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.meldenor.bro.BroPrefsStore
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The Rumble URL the tests add; its path begins /-livestream-api/, which answer maps to
 * RUMBLE_LIVE.
 */
private const val RUMBLE_URL = "https://rumble.com/-livestream-api/get-data?key=k"
/**
 * Canned service answers picked by answer; the poll test reads viewer counts 7, 321 and 15, likes
 * 3 and the start times from these.
 */
private const val KICK_LIVE = """{"playback_url":"https://playback.example/x.m3u8","livestream":{"viewer_count":7,"start_time":"2024-05-01 12:00:00"}}"""
private const val TWITCH_LIVE = """{"data":{"user":{"id":"1","stream":{"id":"2","viewersCount":42,"createdAt":"2024-05-01T12:00:00Z"}}}}"""
private const val TWITCH_OFFLINE = """{"data":{"user":{"id":"1","stream":null}}}"""
private const val TWITCH_TOKEN = """{"data":{"streamPlaybackAccessToken":{"value":"v","signature":"s"}}}"""
private const val YOUTUBE_PAGE = """{"currentVideoEndpoint":{"watchEndpoint":{"videoId":"abcdefghijk"}},"o":{"viewCount":"9","isLive":true}}"""
private const val YOUTUBE_VIDEO = """{"items":[{"liveStreamingDetails":{"actualStartTime":"2024-05-01T12:00:00Z","concurrentViewers":"321"}}]}"""
private const val RUMBLE_LIVE = """{"channel_name":"Outlet","livestreams":[{"is_live":true,"watching_now":15,"created_on":"2024-05-01T12:00:00+00:00","likes":3}]}"""
/**
 * Epoch milliseconds the poll test expects for every fixture's start time, including Kick's, whose
 * time string has no zone.
 */
private const val MAY_1_NOON = 1_714_564_800_000L

/**
 * Runs the resolvers against a local server: the JVM's https proxy settings send every request
 * through a CONNECT tunnel on the loopback address to [server], which speaks TLS with a certificate
 * for the resolvers' hosts that the trust store settings accept.
 */
private class Hosts(answer: (RecordedRequest) -> MockResponse) : Closeable {
    private val server = MockWebServer()
    /**
     * Port 0 takes any free port on loopback; the port actually chosen goes into https.proxyPort
     * below.
     */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Prior value of each property, null when unset, so close can put it back.
     */
    private val saved = PROPS.associateWith { System.getProperty(it) }

    init {
        // A root CA with path length 0 signs a leaf naming every host in HOSTS, so TLS to any of
        // them checks out against that root alone.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().signedBy(root)
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        // The server presents the leaf plus the root certificate as its chain.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory())
        // HTTP/1.1 only: okhttp's HTTP/2 classes need okio 3.15, the build has 3.9.1.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        // Bound to loopback on a free port; tunnel later connects to this host and port.
        server.start(InetAddress.getLoopbackAddress(), 0)
        // The root goes into a temporary PKCS12 file because the trustStore property takes a path;
        // the file's password is the one set in the properties below.
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("root", root.certificate)
            trust.outputStream().use { store(it, "pw".toCharArray()) }
        }
        // Order must match PROPS: proxy host, proxy port, trust store path, its password, its
        // type.
        val values = listOf(proxy.inetAddress.hostAddress, proxy.localPort.toString(), trust.path, "pw", "PKCS12")
        PROPS.zip(values).forEach { (k, v) -> System.setProperty(k, v) }
        // The accept loop ends when accept throws, which closing proxy in close brings about; each
        // accepted client gets its own tunnel thread.
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { proxy.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { tunnel(s) }
            }
        }
    }

    private fun tunnel(client: Socket) {
        val input = client.getInputStream()
        var last4 = 0
        // Shifts each byte into a four-byte window and stops once the last four read are CR LF CR
        // LF, the blank line ending the CONNECT request; end of stream first abandons the tunnel.
        while (last4 != 0x0d0a0d0a) last4 = (last4 shl 8) or input.read().also { if (it < 0) return }
        // Reports the tunnel open; from here bytes pass through unchanged, so the TLS handshake
        // runs between the client and the MockWebServer.
        client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        val upstream = Socket(server.hostName, server.port)
        // One thread copies server to client and then closes the client, while this thread copies
        // client to server and then closes upstream; either side ending tears down both.
        thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
        runCatching { input.copyTo(upstream.getOutputStream()) }
        upstream.close()
    }

    override fun close() {
        // Restores each property as it was, clearing those that were unset.
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        proxy.close()
        server.close()
    }

    companion object {
        val PROPS = listOf(
            "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType",
        )
        /**
         * Every host the resolvers are expected to call; a request to any other https host still
         * reaches this server and does not match the certificate.
         */
        val HOSTS = listOf("kick.com", "gql.twitch.tv", "usher.ttvnw.net", "www.youtube.com", "www.googleapis.com", "rumble.com")
    }
}

/**
 * Conscrypt mode is off, leaving TLS to the JVM's provider while the trust store properties from
 * Hosts are in place.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MultiPreviewViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = MonitoredStreamStore(app)
    private val prefs = BroPrefsStore(app)
    /**
     * Used as Dispatchers.Main, so view model work runs on a real thread with no looper to idle.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Collectors run here and are cancelled first in tearDown.
     */
    private val watchers = CoroutineScope(Dispatchers.Default)
    /**
     * Owns the view model, so clear() in tearDown cancels its scope.
     */
    private val viewModels = ViewModelStore()

    /** Response per path prefix; what is not listed answers 404. */
    private val replies = mutableMapOf(
        "/api/v2/channels/" to (200 to KICK_LIVE),
        "/gql#state" to (200 to TWITCH_LIVE),
        "/gql#token" to (200 to TWITCH_TOKEN),
        "/api/channel/hls/" to (200 to "#EXTM3U\n"),
        "/@" to (200 to YOUTUBE_PAGE),
        "/youtube/v3/videos" to (200 to YOUTUBE_VIDEO),
        "/-livestream-api/" to (200 to RUMBLE_LIVE),
    )
    private lateinit var hosts: Hosts
    private lateinit var vm: MultiPreviewViewModel

    private fun answer(request: RecordedRequest): MockResponse {
        // Both Twitch calls post to /gql, so the body decides: one mentioning PlaybackAccessToken
        // gets the #token reply, any other the #state reply. Other targets keep their full path
        // and query.
        var key = request.target
        if (key == "/gql") key += if ("PlaybackAccessToken" in request.body!!.utf8()) "#token" else "#state"
        // First matching prefix in insertion order wins: /api/v2/channels/streamer hits the Kick
        // entry, and an unlisted path gets 404 with an empty body.
        val (code, body) = replies.entries.firstOrNull { key.startsWith(it.key) }?.value ?: (404 to "")
        return MockResponse.Builder().code(code).body(body).build()
    }

    @Before
    fun setUp() = runBlocking {
        // setMain comes first so the view model created below picks up this dispatcher.
        Dispatchers.setMain(main)
        // Each test starts with no streams, no Rumble URL or YouTube key, and videos enabled.
        store.mutate { emptyList() }
        prefs.setRumbleApiUrl("")
        prefs.setYoutubeApiKey("")
        prefs.setVideosEnabled(true)
        // Hosts is up before the view model exists, so its first request already meets the proxy.
        hosts = Hosts(::answer)
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[MultiPreviewViewModel::class.java]
    }

    @After
    fun tearDown() {
        watchers.cancel()
        viewModels.clear()
        hosts.close()
        Dispatchers.resetMain()
        main.close()
    }

    private suspend fun stored() = store.streams.first()

    /**
     * Checks every 20 ms and throws a timeout cancellation after ten seconds.
     */
    private suspend fun waitFor(condition: suspend () -> Boolean) = withTimeout(10_000) {
        while (!condition()) delay(20)
    }

    /** Keeps the view model's cached list subscribed, as the monitor screen does, and waits for [n] entries. */
    private suspend fun watchStreams(n: Int) {
        watchers.launch { vm.streams.collect {} }
        waitFor { vm.streams.value.size == n }
    }

    @Test
    fun addsOneStreamOfEachPlatform() = runBlocking {
        // The expected channels show the padding and the leading @ or # removed, Kick and Twitch
        // names lowercased and the YouTube handle keeping its case.
        assertEquals(AddOutcome.Added, vm.addKickChannel(" @Streamer "))
        assertEquals(AddOutcome.Added, vm.addTwitchChannel("#Caster"))
        assertEquals(AddOutcome.Added, vm.addYouTubeChannel("@Handle"))
        assertEquals(AddOutcome.Added, vm.addRumble(" $RUMBLE_URL "))
        val list = stored()
        assertEquals(
            listOf(
                MonitoredPlatform.KICK to "streamer",
                MonitoredPlatform.TWITCH to "caster",
                MonitoredPlatform.YOUTUBE to "Handle",
                MonitoredPlatform.RUMBLE to "rumble",
            ),
            list.map { it.platform to it.channel },
        )
        // Kick's URL is the playback_url from its reply, Twitch's an usher HLS URL built after the
        // token reply, and YouTube's the embed URL for the video id in the channel page.
        assertEquals("https://playback.example/x.m3u8", list[0].url)
        assertTrue(list[1].url.startsWith("https://usher.ttvnw.net/api/channel/hls/caster.m3u8?"))
        assertEquals(YouTubeChannelResolver.embedUrl("abcdefghijk"), list[2].url)
        assertEquals("Rumble", list[3].label)
        // Adding Rumble also stores its API URL in prefs, without the padding.
        assertEquals(RUMBLE_URL, prefs.rumbleApiUrl.first())
    }

    @Test
    fun refusesDuplicatesAndAFifthStream() = runBlocking {
        assertEquals(AddOutcome.Added, vm.addKickChannel("streamer"))
        // @STREAMER normalises to streamer, so it counts as a duplicate.
        assertEquals(AddOutcome.Error("You're already monitoring “streamer”."), vm.addKickChannel("@STREAMER"))
        assertEquals(AddOutcome.Added, vm.addRumble(RUMBLE_URL))
        assertEquals(AddOutcome.Error("You're already monitoring Rumble."), vm.addRumble(RUMBLE_URL))
        // With Twitch reporting no stream the channel is still added, only with an empty URL.
        replies["/gql#state"] = 200 to TWITCH_OFFLINE
        assertEquals(AddOutcome.Added, vm.addTwitchChannel("caster"))
        assertEquals("", stored().last().url)
        // addCustomUrl returns a Boolean and stores later, hence the wait. It is the fourth
        // stream, so the next adds on any platform return AtCap.
        assertTrue(vm.addCustomUrl("https://cdn.example/live.m3u8", " Cdn "))
        waitFor { stored().size == 4 }
        assertEquals("Cdn", stored().last().label)
        assertEquals(AddOutcome.AtCap, vm.addKickChannel("other"))
        assertEquals(AddOutcome.AtCap, vm.addYouTubeChannel("other"))
    }

    @Test
    fun badInputGivesAnError() = runBlocking {
        val rumbleHint = AddOutcome.Error("Enter your Rumble Live Stream API URL (must start with https://).")
        // Rumble URLs must be https; updateOrAddRumble gives the same hint for one with no scheme
        // at all.
        assertEquals(rumbleHint, vm.addRumble("http://rumble.com/-livestream-api/get-data?key=k"))
        assertEquals(rumbleHint, vm.updateOrAddRumble("rumble.com/x"))
        assertFalse(vm.addCustomUrl("http://cdn.example/live.m3u8", "Cdn"))
        // With the Kick entry gone the lookup gets 404, which comes back as no such channel.
        replies.remove("/api/v2/channels/")
        assertEquals(AddOutcome.Error("No Kick channel named “ghost”."), vm.addKickChannel("ghost"))
        // None of the refused inputs left a stream or a Rumble URL behind.
        assertTrue(stored().isEmpty())
        assertEquals("", prefs.rumbleApiUrl.first())
    }

    @Test
    fun removingTheRumbleStreamClearsItsUrl() = runBlocking {
        vm.addKickChannel("streamer")
        vm.addRumble(RUMBLE_URL)
        // Destructuring relies on the stored order matching the order of the adds.
        val (kick, rumble) = stored()
        vm.removeStream(kick.id)
        waitFor { stored() == listOf(rumble) }
        // Removing another stream leaves the Rumble URL in prefs; removing the Rumble stream below
        // clears it.
        assertEquals(RUMBLE_URL, prefs.rumbleApiUrl.first())
        vm.removeStream(rumble.id)
        waitFor { stored().isEmpty() }
        assertEquals("", prefs.rumbleApiUrl.first())
    }

    @Test
    fun onePollRoundTurnsLiveStatusIntoTileInfo() = runBlocking {
        // Prefs give Rumble and YouTube credentials, and Twitch answers offline while its stored
        // stream still has an old URL.
        prefs.setRumbleApiUrl(RUMBLE_URL)
        prefs.setYoutubeApiKey("key")
        replies["/gql#state"] = 200 to TWITCH_OFFLINE
        store.mutate {
            listOf(
                MonitoredStream("k", "", "streamer", MonitoredPlatform.KICK, "streamer"),
                MonitoredStream("t", "https://old.example/t.m3u8", "caster", MonitoredPlatform.TWITCH, "caster"),
                MonitoredStream("y", "", "Handle", MonitoredPlatform.YOUTUBE, "Handle"),
                MonitoredStream("r", "", "Rumble", MonitoredPlatform.RUMBLE, "rumble"),
            )
        }
        watchStreams(4)
        // Takes the first tile map holding all four streams.
        val tiles = withTimeout(10_000) { vm.tileInfo.first { it.size == 4 } }
        val embed = YouTubeChannelResolver.embedUrl("abcdefghijk")
        assertEquals(TileLiveInfo(true, 7, MAY_1_NOON), tiles["k"])
        // An offline stream gives live false with no count or start time.
        assertEquals(TileLiveInfo(false, null, null), tiles["t"])
        assertEquals(TileLiveInfo(true, 321, MAY_1_NOON, embed), tiles["y"])
        assertEquals(TileLiveInfo(true, 15, MAY_1_NOON, likes = 3), tiles["r"])
        // The poll writes URLs back: Kick gets its playback URL, Twitch's old URL is cleared
        // because it is offline, YouTube gets the embed URL and Rumble stays empty; Rumble's label
        // becomes the channel_name.
        waitFor { stored().map { it.url } == listOf("https://playback.example/x.m3u8", "", embed, "") }
        assertEquals("Outlet", stored()[3].label)
    }

    @Test
    fun aStreakOfFailuresClearsTheUrl() = runBlocking {
        store.mutate { listOf(MonitoredStream("k", "https://old.example/k.m3u8", "streamer", MonitoredPlatform.KICK, "streamer")) }
        watchStreams(1)
        // pollOne is called directly, so each step of the failure streak is under the test's
        // control.
        val target = PollTarget("k", MonitoredPlatform.KICK, "streamer")
        val unknown = TileLiveInfo(null, null, null)
        // Two 503s give unknown, then a success resets the streak. Two more 503s still leave the
        // old URL stored, and the third failure in a row reports offline and clears the URL.
        replies["/api/v2/channels/"] = 503 to ""
        assertEquals(unknown, vm.pollOne(target))
        assertEquals(unknown, vm.pollOne(target))
        replies["/api/v2/channels/"] = 200 to KICK_LIVE
        assertEquals(true, vm.pollOne(target).live)
        replies["/api/v2/channels/"] = 503 to ""
        assertEquals(unknown, vm.pollOne(target))
        assertEquals(unknown, vm.pollOne(target))
        assertEquals("https://old.example/k.m3u8", stored()[0].url)
        assertEquals(TileLiveInfo(false, null, null), vm.pollOne(target))
        waitFor { stored()[0].url == "" }
    }
}

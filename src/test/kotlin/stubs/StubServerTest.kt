package stubs

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-in answers plain clients that know only the JVM's proxy and trust settings. */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @Before fun setUp() = StubServer.start()

    @After fun tearDown() = StubServer.stop()

    private fun fetch(url: String, post: String? = null): String = OkHttpClient().newCall(
        Request.Builder().url(url).apply { post?.let { post(it.toRequestBody()) } }.build(),
    ).execute().use { it.body.string() }

    @Test
    fun answersEachPlatformThroughTheProxy() {
        assertTrue(fetch("https://kick.com/api/v2/channels/standinkick").contains("Kick stand-in stream"))
        assertTrue(fetch("https://gql.twitch.tv/gql", """{"variables":{"login":"standintwitch"}}""").contains("\"viewersCount\":75"))
        assertTrue(fetch("https://www.youtube.com/@StandInTube/live").contains("\"isLive\":true"))
        assertTrue(fetch("https://rumble.com/-livestream-api/get-data?key=standinrumble").contains("hello from rumble"))
        assertTrue(fetch("https://downloads.example/dl/bro-manifest.json").contains("29773259"))
        val hls = URL("https://hls.example/live.m3u8").openConnection() as HttpURLConnection
        assertTrue(hls.inputStream.bufferedReader().readText().startsWith("#EXTM3U"))
    }

    @Test
    fun pusherSendsChatOfTheSubscribedChatroom() {
        val frames = LinkedBlockingQueue<String>()
        val ws = OkHttpClient().newWebSocket(
            Request.Builder().url("wss://ws-us2.pusher.com/app/PUSHER_APP_KEY?protocol=7").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames += text
                }
            },
        )
        assertTrue(frames.poll(10, SECONDS)!!.contains("pusher:connection_established"))
        val chatroom = StubServer.channel(StubServer.KICK, "standinkick")!!.kickChatroomId
        ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"chatrooms.$chatroom.v2"}}""")
        assertTrue(frames.poll(10, SECONDS)!!.contains("subscription_succeeded"))
        assertTrue(frames.poll(10, SECONDS)!!.contains("hello from kick"))
        StubServer.queueChat(StubServer.KICK, "standinkick", "tester", "queued line")
        assertTrue(frames.poll(10, SECONDS)!!.contains("queued line"))
        ws.close(1000, null)
    }
}

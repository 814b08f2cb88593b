/*
 * Tests the Kick chat connector against one local mock server that plays both the channel HTTP API
 * and a Pusher-style WebSocket. clientTo points every request at that server. The dispatcher
 * answers the channel lookup and upgrades the socket path to a scripted listener. The listener
 * records each frame the client sends, confirms the chatroom subscription with one chat message,
 * and drops the first session. The tests then check the collected event stream and the recorded
 * frames.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatBadge
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sends every request the client makes (kick.com, the Pusher socket) to [server]. */
internal fun clientTo(server: MockWebServer): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
    val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
    // Only scheme, host and port change, so the dispatcher can still match on the original path
    // such as "/api/v2/channels/somechan".
    chain.proceed(chain.request().newBuilder().url(url).build())
}.build()

@RunWith(RobolectricTestRunner::class)
class KickChatConnectorTest {
    // Port 0 lets the OS choose a free port. Starting the server in the initializer makes
    // server.port ready before clientTo or the dispatcher read it.
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    // The listener appends from OkHttp's socket threads while the test thread reads, hence the
    // copy-on-write list.
    private val sockets = CopyOnWriteArrayList<String>()
    private val tier = SubscriberBadgeTier(3, "https://cdn.example/sub3.png")

    private val pusher = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"event":"pusher:connection_established","data":"{}"}""")
        }

        // Completes the close handshake from the server side so each session can finish closing.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            sockets += text
            // Only the subscribe frame for chatroom 42, the id in the channel JSON, gets a reply;
            // other frames are just recorded.
            if (!text.contains("chatrooms.42.v2")) return
            webSocket.send("""{"event":"pusher_internal:subscription_succeeded","channel":"chatrooms.42.v2","data":"{}"}""")
            val msg = """{"id":"m1","content":"hello","created_at":"2024-01-01T00:00:00Z","sender":{"username":"alice",""" +
                """"identity":{"color":"#FF0000","badges":[{"type":"subscriber","text":"Sub","count":4}]}}}"""
            webSocket.send("""{"event":"App\\Events\\ChatMessageEvent","data":${org.json.JSONObject.quote(msg)}}""")
            // The first session is dropped by the server once the message is out.
            if (sockets.count { it.contains("chatrooms.42.v2") } == 1) webSocket.close(1001, "drop")
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            // Any other path returns 404, which is how the "gone" channel becomes NotFound.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/api/v2/channels/somechan" -> MockResponse(
                    body = """{"id":7,"user_id":9,"chatroom":{"id":42},""" +
                        """"subscriber_badges":[{"months":3,"badge_image":{"src":"${tier.imageUrl}"}}]}""",
                )
                "/app/PUSHER_APP_KEY" -> MockResponse.Builder().webSocketUpgrade(pusher).build()
                else -> MockResponse(code = 404)
            }
        }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun connectsSubscribesDeliversAndReconnectsAfterADrop() = runBlocking {
        var connected = 0
        val events = withTimeout(20_000) {
            KickChatConnector(clientTo(server)).connect("somechan").transformWhile {
                emit(it)
                // ++connected runs only on Connected events, so the flow ends on the second one,
                // after the reconnect. For example, Connecting, Connected (1), Reconnecting(1),
                // Connected (2) stops there, and that last event is still emitted first.
                !(it == ChatConnectionEvent.Status(ChatStatus.Connected) && ++connected == 2)
            }.toList()
        }
        assertEquals(ChatConnectionEvent.Status(ChatStatus.Connecting), events.first())
        // Expects subscribe frames with empty auth for the three names built from chatroom id 42
        // and channel id 7.
        assertTrue(sockets.containsAll(listOf("chatrooms.42.v2", "chatroom_42", "channel_7").map {
            """{"event":"pusher:subscribe","data":{"auth":"","channel":"$it"}}"""
        }))
        val message = events.filterIsInstance<ChatConnectionEvent.Line>().first().message
        assertEquals(listOf("alice", "hello", "#FF0000"), listOf(message.sender, message.content, message.colorHex))
        // The sub badge takes its image from the channel's tier ladder.
        assertEquals(listOf(ChatBadge("subscriber", "Sub", tier.imageUrl)), message.badges)
        assertTrue(ChatConnectionEvent.Subscribed("7", listOf(tier)) in events)
        assertTrue(ChatConnectionEvent.Status(ChatStatus.Reconnecting(1)) in events)
        // Two subscriptions means the original plus one after the drop. The listener closes only
        // while the count is 1, so the second session stays open.
        assertEquals(2, sockets.count { it.contains("chatrooms.42.v2") })
    }

    @Test
    fun unknownChannelReportsNotFoundWithoutOpeningASocket() = runBlocking {
        // take(2) ends collection after Connecting and NotFound.
        val events = withTimeout(10_000) { KickChatConnector(clientTo(server)).connect("gone").take(2).toList() }
        assertEquals(listOf(ChatStatus.Connecting, ChatStatus.NotFound), events.map { (it as ChatConnectionEvent.Status).status })
        // One request means only the channel lookup reached the server, with no socket upgrade.
        assertEquals(1, server.requestCount)
    }
}

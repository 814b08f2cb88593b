/*
 * Runs TwitchChatConnector against a MockWebServer that upgrades "/" to a WebSocket handled by a
 * scripted IRC listener. The listener records every frame the client sends so the test can check
 * the anonymous login sequence and the events emitted. It answers JOIN with one tagged PRIVMSG and
 * a PING in a single frame. The test waits for the client's PONG as proof that this frame was
 * read.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatStatus
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwitchChatConnectorTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val received = CopyOnWriteArrayList<String>()
    private val ponged = CompletableDeferred<Unit>()

    private val irc = object : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Completing the close handshake lets the socket shut down when the collecting job is
            // cancelled.
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received += text
            if (text.startsWith("JOIN")) {
                webSocket.send(
                    "@badge-info=;badges=broadcaster/1;color=#FF0000;display-name=Alice;emotes=;id=abc;" +
                        "room-id=1;tmi-sent-ts=1700000000000 :alice!alice@alice.tmi.twitch.tv PRIVMSG #somechan :hello\r\n" +
                        "PING :tmi.twitch.tv\r\n",
                )
            }
            // A PONG can only follow the PING sent with the JOIN reply, so completing here marks
            // the whole frame as processed.
            if (text.startsWith("PONG")) ponged.complete(Unit)
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.url.encodedPath == "/") MockResponse.Builder().webSocketUpgrade(irc).build()
                else MockResponse(code = 404)
        }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun logsInAnonymouslyAndReadsAPrivmsgAsTheParserStands() = runBlocking {
        val events = CopyOnWriteArrayList<ChatConnectionEvent>()
        // The channel is passed with a leading space, a '#' and mixed case. The expected JOIN
        // below shows it sent as "#somechan".
        val job = launch { TwitchChatConnector(clientTo(server)).connect(" #SomeChan").collect { events += it } }
        withTimeout(10_000) { ponged.await() }
        // Gives the connector time to emit any events for the PRIVMSG before collection stops.
        delay(200)
        job.cancel()
        assertEquals("CAP REQ :twitch.tv/tags twitch.tv/commands", received[0])
        // The anonymous nick is "justinfan" plus four or five digits.
        assertEquals(true, Regex("NICK justinfan\\d{4,5}").matches(received[1]))
        assertEquals(listOf("JOIN #somechan", "PONG :tmi.twitch.tv"), received.drop(2))
        // TwitchParsing's blanked split set leaves "PRIVMSG #somechan" as one command token, so the
        // line matches no branch: no chat line and no Connected.
        assertEquals(listOf(ChatConnectionEvent.Status(ChatStatus.Connecting)), events)
    }
}

// Stand-in for the outside servers the app calls (Kick and its Pusher socket, Twitch GQL/usher/IRC and the badge
// API, YouTube's live page/videos.list/liveChat, Rumble's Live Stream API, 7TV, BTTV, the update server, HLS and
// image hosts): one HTTPS proxy on the loopback address that answers CONNECT, speaks TLS for those host names with
// a CA the JVM is told to trust, and answers from a small state loaded from stubs/stub-data.json.
package stubs

import java.io.EOFException
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.net.ServerSocketFactory
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** The stand-in: [start] it (which points the JVM at it), change its state from tests, [stop] it. */
object StubServer {
    const val KICK = "kick"
    const val TWITCH = "twitch"
    const val YOUTUBE = "youtube"
    const val RUMBLE = "rumble"

    /** Host names the certificate covers; [start] takes more (e.g. a custom stream's host). */
    val HOSTS = listOf(
        "kick.com", "web.kick.com", "files.kick.com", "ws-us2.pusher.com",
        "gql.twitch.tv", "usher.ttvnw.net", "irc-ws.chat.twitch.tv", "static-cdn.jtvnw.net", "api.chatbridge.example",
        "www.youtube.com", "www.googleapis.com", "rumble.com",
        "7tv.io", "cdn.7tv.app", "api.betterttv.net", "cdn.betterttv.net",
        "downloads.example", "hls.example",
    )

    class Line(val id: String, val user: String, val text: String, val atMs: Long)

    class Channel(val platform: String, val name: String, val n: Long) {
        @Volatile var live = true
        @Volatile var title = "$name stand-in stream"
        @Volatile var viewers = 0
        @Volatile var startMs = System.currentTimeMillis()
        val chat = CopyOnWriteArrayList<Line>()
        val kickChatroomId get() = n + 1_000_000
        val kickUserId get() = n + 2_000_000
        val videoId get() = (name.filter { it.isLetterOrDigit() || it == '_' || it == '-' } + "00000000000").take(11)
        val youtubeChannelId get() = "UC$n$name"
    }

    private class Sub(val ws: WebSocket, val channel: Channel, val frame: (Line) -> String)

    private val channels = CopyOnWriteArrayList<Channel>()
    private val subs = CopyOnWriteArrayList<Sub>()
    private val nextN = AtomicLong(1000)
    private var server: MockWebServer? = null

    /** The update manifest served at downloads.example, as JSON text. */
    @Volatile var manifest = "{}"

    /** The root the JVM trusts; one per JVM (kept in a system property) so every client built after it trusts it. */
    private val ca: HeldCertificate by lazy {
        HeldCertificate.decode(System.getProperty("stubs.ca") ?: HeldCertificate.Builder()
            .certificateAuthority(0).commonName("Stand-in CA").build()
            .let { it.certificatePem() + it.privateKeyPkcs8Pem() }
            .also { System.setProperty("stubs.ca", it) })
    }

    /** Loads [data], listens on the loopback address and points the JVM at it. */
    @Synchronized
    fun start(data: File = File("stubs/stub-data.json"), port: Int = 0, vararg extraHosts: String) {
        stop()
        load(JSONObject(data.readText()))
        val held = HeldCertificate.Builder().signedBy(ca)
            .apply { (HOSTS + extraHosts).forEach { addSubjectAlternativeName(it) } }.build()
        server = MockWebServer().apply {
            serverSocketFactory = ConnectOnly
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(held, ca.certificate).build().sslSocketFactory())
            dispatcher = Router
            start(InetAddress.getLoopbackAddress(), port)
        }
        pointJvm()
    }

    @Synchronized
    fun stop() {
        subs.forEach { it.ws.close(1001, null) }
        subs.clear()
        server?.close()
        server = null
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    /**
     * Sets the JVM's https proxy to the stand-in and its trust store to a file holding the stand-in's CA: OkHttp
     * (JDK platform, and under Robolectric the Conscrypt platform, whose default trust is built from the JDK's)
     * reads both when a client is built; HttpURLConnection gets a default socket factory trusting the CA.
     */
    fun pointJvm() {
        val port = server?.port ?: return
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().hostAddress)
        System.setProperty("https.proxyPort", "$port")
        val store = File(System.getProperty("java.io.tmpdir"), "stubs-ca-${ca.certificate.encoded.toByteString().sha256().hex().take(16)}.p12")
        if (!store.exists()) {
            val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stubs", ca.certificate) }
            store.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().sslSocketFactory(),
        )
    }

    fun channel(platform: String, name: String): Channel? =
        channels.firstOrNull { it.platform == platform && it.name.equals(name, ignoreCase = true) }

    fun addChannel(
        platform: String,
        name: String,
        live: Boolean = true,
        title: String = "$name stand-in stream",
        viewers: Int = 0,
        startMs: Long = System.currentTimeMillis(),
    ): Channel = Channel(platform, name, nextN.getAndIncrement()).also {
        it.live = live
        it.title = title
        it.viewers = viewers
        it.startMs = startMs
        channels += it
    }

    fun setLive(platform: String, name: String, live: Boolean) {
        channel(platform, name)!!.live = live
    }

    /** Adds a chat line to a channel and sends it to every socket subscribed to that channel. */
    fun queueChat(platform: String, name: String, user: String, text: String) {
        val c = channel(platform, name)!!
        synchronized(c) {
            val line = Line("$platform-${c.n}-${c.chat.size}", user, text, System.currentTimeMillis())
            c.chat += line
            subs.filter { it.channel === c }.forEach { it.ws.send(it.frame(line)) }
        }
    }

    private fun load(root: JSONObject) {
        channels.clear()
        for (platform in listOf(KICK, TWITCH, YOUTUBE, RUMBLE)) {
            val list = root.optJSONArray(platform) ?: continue
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                val c = addChannel(
                    platform, o.getString("name"), o.optBoolean("live", true), o.optString("title", "${o.getString("name")} stand-in stream"),
                    o.optInt("viewers"), System.currentTimeMillis() - o.optLong("startedMinutesAgo") * 60_000,
                )
                val chat = o.optJSONArray("chat") ?: JSONArray()
                for (j in 0 until chat.length()) queueChat(platform, c.name, chat.getJSONObject(j).getString("user"), chat.getJSONObject(j).getString("text"))
            }
        }
        manifest = root.optJSONObject("manifest")?.toString() ?: "{}"
    }

    private fun subscribe(ws: WebSocket, c: Channel, frame: (Line) -> String) = synchronized(c) {
        subs += Sub(ws, c, frame)
        c.chat.forEach { ws.send(frame(it)) }
    }

    /** Reads the CONNECT request of each accepted socket and answers 200, so the server sees only the tunnel. */
    private object ConnectOnly : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            override fun accept(): Socket {
                while (true) {
                    val socket = Socket().also { implAccept(it) }
                    runCatching {
                        socket.soTimeout = 10_000
                        val head = StringBuilder()
                        while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().also { if (it < 0) throw EOFException() }.toChar())
                        // An HTTPS proxy tunnels to the host named on the CONNECT line, but this
                        // one never reads the target, so every tunnel ends at this server. A
                        // connection that does not open with CONNECT is closed without a reply
                        // while accept() waits for the next.
                        check(head.startsWith("CONNECT "))
                        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                        socket.soTimeout = 0
                        return socket
                    }
                    socket.close()
                }
            }
        }
        /**
         * The JDK's ServerSocketFactory builds bound sockets from these overloads; here they
         * throw, so only the unbound createServerSocket() above works.
         */
        override fun createServerSocket(port: Int): ServerSocket = error("unused")
        override fun createServerSocket(port: Int, backlog: Int): ServerSocket = error("unused")
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket = error("unused")
    }

    private object Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            runCatching { route(request) }.getOrElse { MockResponse(500, body = "stand-in: $it") }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.url
        val seg = url.pathSegments
        val path = url.encodedPath
        return when (url.host) {
            "kick.com" -> if (seg.getOrNull(4) == "messages") {
                kickHistory(seg[3])
            } else {
                channel(KICK, seg.last())?.let { json(kickChannel(it)) } ?: notFound()
            }
            "web.kick.com" -> kickHistory(seg.getOrElse(3) { "" })
            "ws-us2.pusher.com" -> MockResponse.Builder().webSocketUpgrade(Pusher()).build()
            "gql.twitch.tv" -> json(twitchGql(JSONObject(request.body?.utf8() ?: "{}")))
            "usher.ttvnw.net" -> when {
                path.endsWith(".ts") -> segment()
                // Any usher path naming a live channel gets the playlist, and the token and
                // signature query parameters that Twitch's usher requires are not checked. The
                // playlist is VOD, ending in EXT-X-ENDLIST, whereas a live HLS playlist has no end
                // tag and keeps growing.
                channel(TWITCH, seg.last().removeSuffix(".m3u8"))?.live == true -> playlist()
                else -> notFound()
            }
            "irc-ws.chat.twitch.tv" -> MockResponse.Builder().webSocketUpgrade(Irc()).build()
            "api.chatbridge.example" -> json(twitchBadges())
            "www.youtube.com" -> youTubePage(seg)
            "www.googleapis.com" -> youTubeApi(url)
            "rumble.com" -> rumble(url)
            "7tv.io" -> sevenTv(seg)
            "api.betterttv.net" -> bttv(seg)
            "downloads.example" -> if (path.endsWith(".json")) json(manifest) else MockResponse(200, body = "<html></html>")
            else -> when {
                path.endsWith(".m3u8") -> playlist()
                path.endsWith(".ts") -> segment()
                else -> MockResponse.Builder().addHeader("Content-Type", "image/png").body(Buffer().write(PNG)).build()
            }
        }
    }

    // ── Kick ──

    private fun kickChannel(c: Channel) = obj(
        "id" to c.n, "user_id" to c.kickUserId, "slug" to c.name,
        "playback_url" to "https://hls.example/kick/${c.name}/index.m3u8",
        "chatroom" to obj("id" to c.kickChatroomId, "channel_id" to c.n),
        "subscriber_badges" to arr(obj("months" to 1, "badge_image" to obj("src" to "https://files.kick.com/channel_subscriber_badges/${c.n}/original"))),
        "user" to obj("username" to c.name),
        "livestream" to if (c.live) {
            obj(
                "id" to c.n, "is_live" to true, "session_title" to c.title, "viewer_count" to c.viewers,
                "start_time" to fmt("yyyy-MM-dd HH:mm:ss", c.startMs), "created_at" to fmt("yyyy-MM-dd HH:mm:ss", c.startMs),
            )
        } else {
            null
        },
    )

    private fun kickMessage(c: Channel, l: Line) = obj(
        "id" to l.id, "chatroom_id" to c.kickChatroomId, "content" to l.text, "type" to "message", "created_at" to isoOffset(l.atMs),
        "sender" to obj(
            "id" to (l.user.hashCode() and 0x7fffffff), "username" to l.user, "slug" to l.user.lowercase(),
            "identity" to obj("color" to "#53FC18", "badges" to arr(obj("type" to "subscriber", "text" to "Subscriber", "count" to 1))),
        ),
    )

    private fun kickHistory(channelId: String): MockResponse {
        val c = channels.firstOrNull { it.platform == KICK && "${it.n}" == channelId } ?: return notFound()
        return json(obj("data" to obj("messages" to arr(*c.chat.map { kickMessage(c, it) }.toTypedArray()))))
    }

    /** Pusher protocol 7: connection_established, then subscription_succeeded and chat events per subscription. */
    private class Pusher : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(obj("event" to "pusher:connection_established", "data" to """{"socket_id":"1.1","activity_timeout":120}""").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            when (frame.optString("event")) {
                "pusher:ping" -> webSocket.send("""{"event":"pusher:pong","data":{}}""")
                "pusher:subscribe" -> {
                    val name = frame.optJSONObject("data")?.optString("channel").orEmpty()
                    webSocket.send(obj("event" to "pusher_internal:subscription_succeeded", "data" to "{}", "channel" to name).toString())
                    val c = channels.firstOrNull { it.platform == KICK && name == "chatrooms.${it.kickChatroomId}.v2" } ?: return
                    subscribe(webSocket, c) {
                        obj("event" to "App\\Events\\ChatMessageEvent", "data" to kickMessage(c, it).toString(), "channel" to name).toString()
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    private fun drop(webSocket: WebSocket) {
        subs.removeAll { it.ws === webSocket }
        webSocket.close(1000, null)
    }

    // ── Twitch ──

    private fun twitchGql(body: JSONObject): JSONObject {
        val c = channel(TWITCH, body.optJSONObject("variables")?.optString("login").orEmpty())
        if (body.optString("operationName") == "PlaybackAccessToken") {
            // The token value carries only the channel and the signature is a fixed word, whereas
            // Twitch returns a signed token holding many more fields.
            val token = if (c?.live == true) obj("value" to obj("channel" to c.name).toString(), "signature" to "stand-in") else null
            return obj("data" to obj("streamPlaybackAccessToken" to token))
        }
        // Every operation other than PlaybackAccessToken gets this same user shape, whereas
        // Twitch's GQL answers each query with the fields it selected.
        val stream = if (c?.live == true) obj("id" to "${c.n}", "title" to c.title, "viewersCount" to c.viewers, "createdAt" to isoZ(c.startMs)) else null
        return obj("data" to obj("user" to c?.let { obj("id" to "${it.n}", "login" to it.name, "stream" to stream) }))
    }

    private fun twitchBadges() = arr(
        obj("set_id" to "subscriber", "versions" to arr(obj(
            "id" to "0",
            "image_url_1x" to "https://static-cdn.jtvnw.net/badges/v1/subscriber/1",
            "image_url_2x" to "https://static-cdn.jtvnw.net/badges/v1/subscriber/2",
            "image_url_4x" to "https://static-cdn.jtvnw.net/badges/v1/subscriber/3",
        ))),
    )

    /** Anonymous IRC over the socket: CAP/NICK/JOIN answered, then PRIVMSG lines for the joined channel. */
    private class Irc : WebSocketListener() {
        private var nick = "justinfan"

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Replies go out as single lines without the trailing CRLF that Twitch puts after each
            // IRC line it sends.
            for (line in text.split("\r\n")) when {
                // Both capabilities are acknowledged whatever the request named, whereas Twitch
                // acknowledges the capabilities requested.
                line.startsWith("CAP REQ") -> webSocket.send(":tmi.twitch.tv CAP * ACK :twitch.tv/tags twitch.tv/commands")
                line.startsWith("NICK ") -> {
                    nick = line.removePrefix("NICK ").trim()
                    // Only the 001 welcome is sent; Twitch follows it with 002 to 004 and the 375,
                    // 372 and 376 MOTD lines.
                    webSocket.send(":tmi.twitch.tv 001 $nick :Welcome, GLHF!")
                }
                // This listener only answers the client's PING and never sends its own, unlike
                // Twitch, which pings idle connections.
                line.startsWith("PING") -> webSocket.send("PONG :tmi.twitch.tv")
                line.startsWith("JOIN #") -> {
                    val c = channel(TWITCH, line.removePrefix("JOIN #").trim())
                    webSocket.send(":$nick!$nick@$nick.tmi.twitch.tv JOIN #${line.removePrefix("JOIN #").trim()}")
                    if (c == null) continue
                    // ROOMSTATE carries only room-id here; Twitch's also carries the room's mode
                    // tags, such as slow and subs-only.
                    webSocket.send("@room-id=${c.n} :tmi.twitch.tv ROOMSTATE #${c.name}")
                    subscribe(webSocket, c) {
                        val login = it.user.lowercase()
                        "@badge-info=;badges=subscriber/0;color=#1E90FF;display-name=${it.user};emotes=;id=${it.id};" +
                            "room-id=${c.n};tmi-sent-ts=${it.atMs};user-id=${it.user.hashCode() and 0x7fffffff} " +
                            ":$login!$login@$login.tmi.twitch.tv PRIVMSG #${c.name} :${it.text}"
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    // ── YouTube ──

    private fun youTubePage(seg: List<String>): MockResponse {
        if (seg.getOrNull(1) != "live") return MockResponse(200, body = "<html></html>")
        val c = channel(YOUTUBE, seg[0].removePrefix("@")) ?: return notFound()
        if (!c.live) return MockResponse(200, body = "<html><body>${c.name} is offline</body></html>")
        val data = obj(
            "currentVideoEndpoint" to obj("watchEndpoint" to obj("videoId" to c.videoId)),
            "videoPrimaryInfoRenderer" to obj(
                "title" to obj("simpleText" to c.title),
                "viewCount" to obj("videoViewCountRenderer" to obj("viewCount" to obj("simpleText" to "${c.viewers} watching now"), "isLive" to true)),
            ),
        )
        return MockResponse(200, body = "<html><body><script>var ytInitialData = $data;</script></body></html>")
    }

    private fun youTubeApi(url: HttpUrl): MockResponse {
        // Any non-blank key is accepted, unlike the YouTube Data API, which rejects keys it does
        // not know.
        if (url.queryParameter("key").isNullOrBlank()) return youTubeError(400, "keyInvalid")
        if (url.encodedPath.endsWith("/videos")) {
            val c = channels.firstOrNull { it.platform == YOUTUBE && it.videoId == url.queryParameter("id") }
            val details = when {
                c == null -> null
                c.live -> obj("actualStartTime" to isoZ(c.startMs), "concurrentViewers" to "${c.viewers}", "activeLiveChatId" to "chat-${c.videoId}")
                else -> obj("actualStartTime" to isoZ(c.startMs), "actualEndTime" to isoZ(System.currentTimeMillis()))
            }
            val items = if (c == null) arr() else arr(obj(
                "kind" to "youtube#video", "id" to c.videoId,
                "snippet" to obj("channelId" to c.youtubeChannelId, "channelTitle" to c.name, "title" to c.title, "liveBroadcastContent" to if (c.live) "live" else "none"),
                "liveStreamingDetails" to details,
            ))
            return json(obj("kind" to "youtube#videoListResponse", "items" to items))
        }
        val c = channels.firstOrNull { it.platform == YOUTUBE && "chat-${it.videoId}" == url.queryParameter("liveChatId") }
            ?: return youTubeError(404, "liveChatNotFound")
        if (!c.live) return youTubeError(403, "liveChatEnded")
        val lines = c.chat.toList()
        // Page tokens here are plain indexes into the chat list, clamped to its size, whereas the
        // YouTube API issues opaque tokens.
        val from = url.queryParameter("pageToken")?.toIntOrNull()?.coerceIn(0, lines.size) ?: 0
        val items = lines.drop(from).map {
            obj(
                "kind" to "youtube#liveChatMessage", "id" to it.id,
                "snippet" to obj("type" to "textMessageEvent", "publishedAt" to isoZ(it.atMs), "displayMessage" to it.text),
                "authorDetails" to obj("displayName" to it.user),
            )
        }
        // The polling interval is fixed at 3000 ms, whereas YouTube varies it from response to
        // response.
        return json(obj("pollingIntervalMillis" to 3000, "nextPageToken" to "${lines.size}", "items" to arr(*items.toTypedArray())))
    }

    private fun youTubeError(code: Int, reason: String) =
        json(obj("error" to obj("code" to code, "errors" to arr(obj("reason" to reason)))), code)

    // ── Rumble: the Live Stream API URL names the channel by its key parameter, else the first one ──

    private fun rumble(url: HttpUrl): MockResponse {
        val c = channel(RUMBLE, url.queryParameter("key").orEmpty()) ?: channels.firstOrNull { it.platform == RUMBLE }
            ?: return json(obj("error" to "invalid key"), 401)
        val messages = c.chat.toList().takeLast(50).map {
            obj("username" to it.user, "badges" to arr(), "text" to it.text, "created_on" to isoOffset(it.atMs))
        }
        // Likes, dislikes, follower and subscriber counts are fixed values and is_live is always
        // true, whereas Rumble reports the channel's real figures.
        val stream = obj(
            "id" to "stand-in-${c.n}", "title" to c.title, "created_on" to isoOffset(c.startMs), "is_live" to true,
            "likes" to 1, "dislikes" to 0, "watching_now" to c.viewers,
            "chat" to obj("recent_messages" to arr(*messages.toTypedArray()), "recent_rants" to arr()),
        )
        return json(obj(
            "now" to System.currentTimeMillis() / 1000, "type" to "channel", "username" to c.name, "channel_name" to c.name,
            "followers" to obj("num_followers" to 10), "subscribers" to obj("num_subscribers" to 1),
            "livestreams" to if (c.live) arr(stream) else arr(),
        ))
    }

    // ── 7TV / BTTV: one global emote each, one channel emote for every known channel ──

    private fun ownerOf(platform: String, id: String) = channels.firstOrNull {
        when (platform) {
            "kick" -> it.platform == KICK && "${it.kickUserId}" == id
            "twitch" -> it.platform == TWITCH && "${it.n}" == id
            "google", "youtube" -> it.platform == YOUTUBE && it.youtubeChannelId == id
            else -> false
        }
    }

    private fun sevenTvEmote(id: String, name: String) = obj(
        "id" to id, "name" to name, "flags" to 0,
        "data" to obj("id" to id, "name" to name, "animated" to false, "host" to obj(
            "url" to "//cdn.7tv.app/emote/$id",
            "files" to arr(obj("name" to "1x.webp", "width" to 28, "height" to 28, "format" to "WEBP")),
        )),
    )

    private fun sevenTv(seg: List<String>): MockResponse = when {
        seg.getOrNull(1) == "emote-sets" -> json(obj("id" to "global", "name" to "Global Emotes", "emotes" to arr(sevenTvEmote("01STANDIN7TV", "standinPog"))))
        seg.getOrNull(1) == "users" -> ownerOf(seg[2], seg[3])?.let {
            json(obj("id" to "u${it.n}", "platform" to seg[2].uppercase(), "username" to it.name, "emote_set" to obj(
                "id" to "set${it.n}", "name" to it.name, "emotes" to arr(sevenTvEmote("01STANDIN7TV${it.n}", "${it.name}Hype")),
            )))
        } ?: notFound()
        else -> notFound()
    }

    private fun bttvEmote(id: String, code: String) = obj("id" to id, "code" to code, "imageType" to "png", "animated" to false, "userId" to "stand-in")

    private fun bttv(seg: List<String>): MockResponse = when {
        seg.getOrNull(2) == "emotes" -> json(arr(bttvEmote("5f0000000000000000000001", "standinBttv")))
        seg.getOrNull(2) == "users" -> ownerOf(seg[3], seg[4])?.let {
            json(obj("id" to "u${it.n}", "bots" to arr(), "channelEmotes" to arr(bttvEmote("5f00000000000000000${it.n}", "${it.name}Bttv")), "sharedEmotes" to arr()))
        } ?: notFound()
        else -> notFound()
    }

    // ── HLS: a short VOD playlist with one tiny segment of MPEG-TS null packets ──

    private fun playlist() = MockResponse.Builder().addHeader("Content-Type", "application/vnd.apple.mpegurl").body(
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:1.0,\nseg0.ts\n#EXT-X-ENDLIST\n",
    ).build()

    private fun segment() = MockResponse.Builder().addHeader("Content-Type", "video/mp2t").body(Buffer().apply {
        repeat(7) { writeByte(0x47).writeByte(0x1F).writeByte(0xFF).writeByte(0x10).write(ByteArray(184) { -1 }) }
    }).build()

    private val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==".decodeBase64()!!

    // ── helpers ──

    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun arr(vararg items: Any) = JSONArray().apply { items.forEach { put(it) } }
    private fun json(body: Any, code: Int = 200) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()
    private fun notFound() = json(obj("error" to "not found"), 404)
    private fun fmt(pattern: String, ms: Long) = DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms))
    private fun isoOffset(ms: Long) = fmt("yyyy-MM-dd'T'HH:mm:ssxxx", ms)
    private fun isoZ(ms: Long) = fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", ms)
}

/** Runs the stand-in on its own (port from -Dstubs.port) and prints the JVM flags that point another JVM at it. */
fun main() {
    StubServer.start(port = Integer.getInteger("stubs.port", 0))
    println(listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        .joinToString(" ") { "-D$it=${System.getProperty(it)}" })
    Thread.currentThread().join()
}

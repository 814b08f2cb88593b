package com.meldenor.stream.core.chat

import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatParsingTest {
    private val utc = ZoneOffset.UTC
    private val at18 = 1714586400000L // 2024-05-01T18:00:00Z

    @Test
    fun kickChatBodyAndEventFrame() {
        assertEquals(
            listOf(ChatSegment.Text("Hi "), ChatSegment.Emote("2194", "bqsF72"), ChatSegment.Text(" yo")),
            parseChatSegments("  Hi [emote:2194:bqsF72] yo\u200B ", 500),
        )
        // Past maxEmotes an emote degrades to its name, flagged as emote text.
        assertEquals(
            listOf(ChatSegment.Emote("1", "a"), ChatSegment.Text("b", fromEmote = true)),
            parseChatSegments("[emote:1:a][emote:2:b]", 500, maxEmotes = 1),
        )
        val gift = parseKickEventFrame(
            "GiftedSubscriptionsEvent",
            JSONObject("""{"gifter_username":"alice","gifted_total":5,"gifter_total":12}"""),
            at18, 7, 40, 500,
        )!!
        assertEquals("kick-giftsub-7", gift.id)
        assertEquals("alice" to "alice gifted 5 subs · 12 total", gift.sender to gift.content)
        assertEquals(ChatEventKind.GIFT to ChatPlatform.KICK, gift.event to gift.platform)
        assertEquals(at18, gift.epochMs)
        assertNull(parseKickEventFrame("GiftedSubscriptionsEvent", JSONObject("""{"gifter_username":" "}"""), 0, 1, 40, 500))
        assertNull(parseKickEventFrame("ChatMessageEvent", JSONObject("{}"), 0, 1, 40, 500))
    }

    @Test
    fun rumbleChatBody() {
        val body = """{"livestreams":[{"is_live":false},{"is_live":true,"chat":{
            "recent_messages":[{"username":"bob","text":"hey :r+wave: there","created_on":"2024-05-01T18:00:00+00:00"},
                               {"username":"x","text":"\u200B"}],
            "recent_rants":[{"username":"carol","text":"gg","amount_cents":180050,"created_on":"2024-05-01T18:00:00+00:00"},
                            {"username":"nope","text":"no amount"}]}}],
            "gifted_subs":{"recent_gifted_subs":[{"purchased_by":"dan","total_gifts":3}]}}"""
        val window = parseRumbleChatWindow(body, utc, nowMs = 42L)
        assertEquals(true, window.isLive)
        val (bob, carol, dan) = window.messages.also { assertEquals(3, it.size) }
        assertEquals("bob" to "hey wave there", bob.sender to bob.content)
        assertEquals(
            listOf(ChatSegment.Text("hey "), ChatSegment.Text("wave", true), ChatSegment.Text(" there")),
            bob.segments,
        )
        assertEquals(Triple(at18, "18:00", ChatPlatform.RUMBLE), Triple(bob.epochMs, bob.time, bob.platform))
        assertEquals("carol ranted $1,800.50: gg" to ChatEventKind.RANT, carol.content to carol.event)
        assertEquals(Triple("dan gifted 3 subs", ChatEventKind.GIFT, 42L), Triple(dan.content, dan.event, dan.epochMs))
        assertEquals(RumbleChatWindow(emptyList(), false), parseRumbleChatWindow("""{"livestreams":[]}"""))
        assertEquals(RumbleChatWindow(emptyList(), null), parseRumbleChatWindow("{oops"))
    }

    @Test
    fun youTubeLiveChatPage() {
        val page = parseYouTubeChat(
            """{"nextPageToken":"tok","pollingIntervalMillis":5000,"items":[
              {"id":"m1","snippet":{"type":"textMessageEvent","displayMessage":"hello","publishedAt":"2024-05-01T18:00:00.5Z"},
               "authorDetails":{"displayName":"Eve"}},
              {"id":"m2","snippet":{"type":"superChatEvent","superChatDetails":{"amountDisplayString":"$5.00","userComment":"nice"}},
               "authorDetails":{"displayName":"Finn"}},
              {"id":"m3","snippet":{"type":"pollEvent"}}]}""",
            utc,
        )
        assertEquals("tok" to 5000L, page.nextPageToken to page.pollingIntervalMillis)
        assertNull(page.offlineAt)
        val (eve, finn) = page.messages.also { assertEquals(2, it.size) }
        assertEquals(listOf("Eve", "hello", "18:00", null), listOf(eve.sender, eve.content, eve.time, eve.event))
        assertEquals(Triple(at18 + 500, ChatPlatform.YOUTUBE, listOf(ChatSegment.Text("hello"))), Triple(eve.epochMs, eve.platform, eve.segments))
        assertEquals("Finn Super Chatted $5.00: nice" to ChatEventKind.SUPERCHAT, finn.content to finn.event)
        assertEquals("2024-05-01T19:00:00Z", parseYouTubeChat("""{"offlineAt":"2024-05-01T19:00:00Z"}""").offlineAt)
        // Error bodies pick the backoff class.
        val quota = youTubeChatErrorReason("""{"error":{"status":"X","errors":[{"reason":"quotaExceeded"}]}}""")
        assertEquals(YouTubeBackoffClass.QUOTA, youTubeBackoffClass(quota))
        assertEquals(YouTubeBackoffClass.OTHER_ERROR, youTubeBackoffClass(youTubeChatErrorReason("""{"error":{"status":"PERMISSION_DENIED"}}""")))
        assertEquals(YouTubeBackoffClass.TRANSIENT, youTubeBackoffClass(youTubeChatErrorReason("<html>")))
    }

    /** TwitchParsing.kt as it stands: its blanked literals (empty split sets, tag keys, Regex, pattern). */
    @Test
    fun twitchIrcLineAsItStands() {
        val irc = parseIrcLine("@badges=broadcaster/1;color=#FF0000;room-id=9 :foo!foo@foo.tmi.twitch.tv PRIVMSG #chan :hi there")!!
        assertEquals("foo" to "hi there", irc.nick to irc.trailing)
        // The command is never split from its params, so no PRIVMSG/JOIN/USERNOTICE is recognised.
        assertEquals("PRIVMSG #chan", irc.command)
        assertNull(irc.channel)
        // The tag block is not split at ';': one tag holds the rest, so room-id/color are never found.
        assertEquals(mapOf("badges" to "broadcaster/1;color=#FF0000;room-id=9"), irc.tags)
        assertEquals("PING", parseIrcLine("PING :tmi.twitch.tv")!!.command)
        // The empty Regex puts a space between every character of the body and badge names.
        assertEquals(listOf(ChatSegment.Text("h i")), twitchSegmentsFrom("hi", null, 500))
        assertEquals("b r o a d c a s t e r", parseTwitchBadges("broadcaster/1").single().type)
        // The empty date pattern formats every time as "", and badge versions (read under "") are dropped.
        assertEquals("", formatTwitchTime("1714586400000"))
        assertEquals(
            listOf(TwitchBadgeSet("vip", emptyList())),
            parseTwitchBadgeSets("""[{"set_id":"vip","versions":[{"id":"1","image_url_1x":"https://x"}]}]"""),
        )
    }
}

package com.meldenor.stream.core.chat

/** One parsed IRC line: IRCv3 [tags], the prefix [nick], the [command], its `#channel` and the trailing text. */
data class IrcMessage(
    val tags: Map<String, String>,
    val nick: String?,
    val command: String,
    val channel: String?,
    val trailing: String?,
)

/** A Twitch emote's code-point span `[start, endExclusive)` in a PRIVMSG body. */
data class EmoteRange(val id: String, val start: Int, val endExclusive: Int)

/** A Twitch badge set (`set_id`) with its versions. */
data class TwitchBadgeSet(val setId: String, val versions: List<TwitchBadgeVersion>)

data class TwitchBadgeVersion(
    val id: String,
    val imageUrl4x: String?,
    val imageUrl2x: String?,
    val imageUrl1x: String?,
)

package com.meldenor.bro.settings

import com.meldenor.stream.core.websource.WebSource

/**
 * Settings taken from a Bro export that can be imported: the audio-only web sources plus the typed
 * channel/chat/TTS values a backup may hold. Any field the backup lacks — or holds an unrecognized
 * shape for — is `null`.
 */
data class BroImportPlan(
    val kickSlug: String? = null,
    val twitchChannel: String? = null,
    val rumbleApiUrl: String? = null,
    val youtubeApiKey: String? = null,
    /**
     * True when the Bro export had a non-blank YouTube video URL; no channel can be derived from
     * it, so the summary tells the user to add it manually.
     */
    val youtubeVideoUrlPresent: Boolean = false,
    /** The raw `chat_text_size` value; null if the backup lacks it. */
    val chatTextSize: String? = null,
    val chatTimestamps: Boolean? = null,
    val chatCascadeAnimation: Boolean? = null,
    val chatEmoteImages: Boolean? = null,
    val chatHideEmotes: Boolean? = null,
    val chatHideBots: Boolean? = null,
    /** From `chat_show_badges`, or legacy `kick_show_chat_badges` when the new key is absent. */
    val chatShowBadges: Boolean? = null,
    val chatThirdPartyEmotes: Boolean? = null,
    val chatTtsEnabled: Boolean? = null,
    val chatTtsSkipBots: Boolean? = null,
    val chatTtsSkipEmotes: Boolean? = null,
    val chatTtsAnnounceSender: Boolean? = null,
    val chatHideCommands: Boolean? = null,
    val chatTtsSkipCommands: Boolean? = null,
    val chatHideEmojis: Boolean? = null,
    val chatTtsSkipEmojis: Boolean? = null,
    val chatTtsVoiceName: String? = null,
    val chatTtsRandomVoice: Boolean? = null,
    /** Audio sources taken from the Bro export. */
    val audioSources: List<WebSource> = emptyList(),
)

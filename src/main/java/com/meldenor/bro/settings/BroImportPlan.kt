package com.meldenor.bro.settings

import com.meldenor.stream.core.websource.WebSource

/**
 * Settings taken from a Bro export that can be imported.
 */
data class BroImportPlan(
    val kickSlug: String? = null,
    val twitchChannel: String? = null,
    val rumbleApiUrl: String? = null,
    val youtubeApiKey: String? = null,
    /** True when the Bro export had a YouTube video URL. */
    val youtubeVideoUrlPresent: Boolean = false,
    val chatTextSize: String? = null,
    val chatTimestamps: Boolean? = null,
    val chatCascadeAnimation: Boolean? = null,
    val chatEmoteImages: Boolean? = null,
    val chatHideEmotes: Boolean? = null,
    val chatHideBots: Boolean? = null,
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

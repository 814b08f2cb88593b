package com.meldenor.bro.settings

import com.meldenor.stream.core.settingsbackup.SettingsBackup
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.core.websource.WebSourceMode
import org.json.JSONObject

/**
 * Reads a Dual IRL Stream settings backup ("meldenor-settings-backup", version 1) into the values
 * this app can import:
 *   - the **audio-only web sources** in `appSettings.web_sources_json`
 *     (or `appSettings.audio_web_sources_json`),
 *   - the channels (Kick slug, Twitch channel, Rumble API URL, YouTube API key from `appSettings.*`),
 *   - the **chat appearance + Text-to-Speech** settings from `appSettings.*`.
 */

/**
 * Parses a backup's plaintext into its top-level config object, or throws
 * [SettingsBackup.BadFormatException] if it isn't JSON, isn't a settings backup, or has an
 * unsupported version.
 */
@Throws(SettingsBackup.BadFormatException::class)
fun parseStreamBackupConfig(plaintext: String): JSONObject {
    /**
     * Any parse failure, such as malformed text or a top-level array, becomes BadFormatException,
     * so callers handle one exception type.
     */
    val config = runCatching { JSONObject(plaintext) }.getOrNull()
        ?: throw SettingsBackup.BadFormatException("Backup contents are not valid.")
    /**
     * A missing `format` key also fails this check.
     */
    if (config.optString("format") != "meldenor-settings-backup") {
        throw SettingsBackup.BadFormatException("This isn't a Dual IRL Stream settings backup.")
    }
    /**
     * A missing or non-numeric version reads as -1, and the error message then shows -1.
     */
    val version = config.optInt("version", -1)
    if (version != 1) {
        throw SettingsBackup.BadFormatException(
            "This settings backup is version $version, which this version of the app can't import (expected 1).",
        )
    }
    return config
}

/**
 * Parses the `appSettings` scalars Bro imports. Each setting is a typed wrapper (`{"t","v"}`);
 * a key is read only when its `t` matches the expected type, so a wrong-shaped or schema-drifted
 * value leaves its field null rather than throwing.
 */
fun parseBroImportPlan(config: JSONObject): BroImportPlan {
    // A missing appSettings becomes an empty object, so every field comes back null and the source
    // list empty instead of throwing.
    val settings = config.optJSONObject("appSettings") ?: JSONObject()
    // web_sources_json takes precedence, even when its value is empty; audio_web_sources_json is
    // read only when the first is absent, typed null, or not a string wrapper.
    val sourcesJson = settings.readStringSetting("web_sources_json")
        ?: settings.readStringSetting("audio_web_sources_json")
    // Only AUDIO_ONLY sources are kept, and other modes are dropped. When neither key holds a
    // string, the result is an empty list, not null.
    val audioSources = sourcesJson
        ?.let { WebSourceCodec.parse(it) }
        ?.filter { it.mode == WebSourceMode.AUDIO_ONLY }
        .orEmpty()
    return BroImportPlan(
        kickSlug = settings.readStringSetting("kick_slug")?.trim()?.takeIf { it.isNotEmpty() },
        twitchChannel = settings.readStringSetting("twitch_channel")?.trim()?.takeIf { it.isNotEmpty() },
        rumbleApiUrl = settings.readStringSetting("rumble_api_url")?.trim()?.takeIf { it.isNotEmpty() },
        youtubeApiKey = settings.readStringSetting("youtube_api_key")?.trim()?.takeIf { it.isNotEmpty() },
        youtubeVideoUrlPresent = settings.readStringSetting("youtube_video_url")?.trim()?.isNotEmpty() == true,
        chatTextSize = settings.readStringSetting("chat_text_size"),
        chatTimestamps = settings.readBoolSetting("chat_timestamps"),
        chatCascadeAnimation = settings.readBoolSetting("chat_cascade_animation"),
        chatEmoteImages = settings.readBoolSetting("kick_emote_images"),
        chatHideEmotes = settings.readBoolSetting("chat_hide_emotes"),
        chatHideBots = settings.readBoolSetting("chat_hide_bots"),
        chatShowBadges = settings.readBoolSetting("chat_show_badges")
            ?: settings.readBoolSetting("kick_show_chat_badges"),
        chatThirdPartyEmotes = settings.readBoolSetting("chat_third_party_emotes"),
        chatTtsEnabled = settings.readBoolSetting("chat_tts_enabled"),
        chatTtsSkipBots = settings.readBoolSetting("chat_tts_skip_bots"),
        chatTtsSkipEmotes = settings.readBoolSetting("chat_tts_skip_emotes"),
        chatTtsAnnounceSender = settings.readBoolSetting("chat_tts_announce_sender"),
        chatHideCommands = settings.readBoolSetting("chat_hide_commands"),
        chatTtsSkipCommands = settings.readBoolSetting("chat_tts_skip_commands"),
        chatHideEmojis = settings.readBoolSetting("chat_hide_emojis"),
        chatTtsSkipEmojis = settings.readBoolSetting("chat_tts_skip_emojis"),
        chatTtsVoiceName = settings.readStringSetting("chat_tts_voice_name"),
        chatTtsRandomVoice = settings.readBoolSetting("chat_tts_random_voice"),
        audioSources = audioSources,
    )
}

/** A `{"t":"s","v":<string|null>}` wrapper → its string (null if typed null), or null if missing/other type. */
private fun JSONObject.readStringSetting(key: String): String? {
    val wrapper = optJSONObject(key) ?: return null
    // A missing `t` fails this check, so untyped values are rejected.
    if (wrapper.optString("t") != "s") return null
    // isNull is true for both a missing `v` and a JSON-null `v`, so both return null.
    if (wrapper.isNull("v")) return null
    // A non-string `v` is coerced to text, so 14 becomes "14".
    return wrapper.optString("v")
}

/** A `{"t":"b","v":<bool>}` wrapper → its boolean, or null if missing/other type. */
private fun JSONObject.readBoolSetting(key: String): Boolean? {
    val wrapper = optJSONObject(key) ?: return null
    if (wrapper.optString("t") != "b") return null
    // Once `t` matches, a missing or non-boolean `v` reads as false, not null. The strings "true"
    // and "false" are also accepted.
    return wrapper.optBoolean("v")
}

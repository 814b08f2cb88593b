/*
 * Persists app settings in a Preferences DataStore and exposes each one as a cold Flow plus a
 * suspending setter. Every read flow maps the same data stream through its own key from the
 * companion object, substituting a per-key default when the key is absent. Each plain setter runs
 * one DataStore edit that writes one key. Reads and writes meet only through that store, so a new
 * value reaches collectors on the data flow's next emission. Several members fulfil narrow access
 * interfaces, letting other code see only the video flag, the endpoint override, the key override
 * or the chat-import writer.
 */
package com.meldenor.bro

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldenor.stream.core.chat.ChatTextSize
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * UI, playback and chat preferences, kept in the shared [broPrefsDataStore].
 *
 * Every flow falls back to empty preferences on a read error, so defaults apply.
 * `videos_enabled` defaults `false`; alerts default `false` (unmuted).
 */
class BroPrefsStore(
    private val context: Context,
) : RumbleSecretAccess, YouTubeKeyAccess, VideosEnabledAccess, ChatFieldsWriter {

    /**
     * Each flow reads the whole preferences snapshot, so it emits again whenever any key in the
     * store changes, even when its own value stays the same, and collectors must tolerate repeats.
     * The catch sits before map, so only an IOException from reading is swapped for empty
     * preferences and the default; any other exception still propagates to the collector.
     */
    override val videosEnabled: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[VIDEOS_ENABLED] ?: false }

    /**
     * Stored as a muted flag rather than an enabled flag, so true silences alerts; setAlertsMuted
     * writes the same sense.
     */
    val alertsMuted: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[ALERTS_MUTED] ?: false }

    /** Show-Battery-Stats visibility. DEFAULT OFF. */
    val showBatteryStats: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[SHOW_BATTERY_STATS] ?: false }

    /** Chat text size, stored by enum name. */
    val chatTextSize: Flow<ChatTextSize> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { prefs ->
                val stored = prefs[CHAT_TEXT_SIZE]
                // A missing key gives null, which matches no entry name. A stored name that is no
                // longer an entry, for example after a constant is renamed, also matches none.
                // Both fall back to the first declared entry, so reordering the enum changes the
                // default size.
                ChatTextSize.entries.firstOrNull { it.name == stored } ?: ChatTextSize.entries.first()
            }

    /** Chat-timestamp visibility. DEFAULT OFF. */
    val chatTimestamps: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TIMESTAMPS] ?: false }

    /** Emote-image rendering. DEFAULT ON. */
    val chatEmoteImages: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_EMOTE_IMAGES] ?: true }

    /** Strips emote codes from chat text. DEFAULT OFF. */
    val chatHideEmotes: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_HIDE_EMOTES] ?: false }

    /** Hides messages from bots. DEFAULT OFF. */
    val chatHideBots: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_HIDE_BOTS] ?: false }

    /** Chat-badge rendering next to the sender name. DEFAULT ON. */
    val chatShowBadges: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_SHOW_BADGES] ?: true }

    /** Third-party emote providers (BTTV/FFZ/7TV) for Twitch chat. DEFAULT ON. */
    val chatThirdPartyEmotes: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_THIRD_PARTY_EMOTES] ?: true }

    /** Text-to-speech for new chat messages. DEFAULT OFF. */
    val chatTtsEnabled: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_ENABLED] ?: false }

    /** Skips bot messages in TTS. DEFAULT ON. */
    val chatTtsSkipBots: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_SKIP_BOTS] ?: true }

    /** Strips emote codes from TTS text. DEFAULT ON. */
    val chatTtsSkipEmotes: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_SKIP_EMOTES] ?: true }

    /** Announces the sender name before TTS. DEFAULT OFF. */
    val chatTtsAnnounceSender: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_ANNOUNCE_SENDER] ?: false }

    /** Hides bot-command messages from chat. DEFAULT ON. */
    val chatHideCommands: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_HIDE_COMMANDS] ?: true }

    /** Cascade-entrance animation for chat rows. DEFAULT ON. */
    val chatCascadeAnimation: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_CASCADE_ANIMATION] ?: true }

    /** Skips bot-command messages in TTS. DEFAULT ON. */
    val chatTtsSkipCommands: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_SKIP_COMMANDS] ?: true }

    /** Hides emojis in rendered chat. DEFAULT OFF. */
    val chatHideEmojis: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_HIDE_EMOJIS] ?: false }

    /** Strips emojis from TTS text. DEFAULT ON. */
    val chatTtsSkipEmojis: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_SKIP_EMOJIS] ?: true }

    /**
     * Background chat is opt-in: with no stored value this flow yields false.
     */
    val backgroundChatEnabled: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[BACKGROUND_CHAT_ENABLED] ?: false }

    /** Preferred TTS voice name. DEFAULT `""` (system default voice). */
    val chatTtsVoiceName: Flow<String> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_VOICE_NAME] ?: "" }

    /** Picks a random TTS voice instead of [chatTtsVoiceName]. DEFAULT OFF. */
    val chatTtsRandomVoice: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[CHAT_TTS_RANDOM_VOICE] ?: false }

    /**
     * Unlike most flags here, the update check is opt-out: an absent key yields true, so the check
     * stays on until the user turns it off.
     */
    val autoUpdateCheck: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[AUTO_UPDATE_CHECK] ?: true }

    /** Highest version code for which the What's-New dialog was acknowledged. Default 0. */
    val whatsNewLastSeenVersion: Flow<Int> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[WHATS_NEW_LAST_SEEN] ?: 0 }

    /** Permanently suppresses the What's-New dialog when `true`. Default `false`. */
    val whatsNewOptOut: Flow<Boolean> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[WHATS_NEW_OPT_OUT] ?: false }

    /** Runtime override for the Rumble API endpoint; empty when unset. */
    override val rumbleApiUrl: Flow<String> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[RUMBLE_API_URL] ?: "" }

    /** Runtime override for the YouTube Data API key; empty when unset. */
    override val youtubeApiKey: Flow<String> =
        context.broPrefsDataStore.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .map { it[YOUTUBE_API_KEY] ?: "" }

    /**
     * Like every setter below, edit runs a read-modify-write transaction that DataStore serializes
     * against other edits, and it suspends until the change is written. If the write fails with an
     * IOException, the exception reaches the caller and the change is not applied.
     */
    suspend fun setVideosEnabled(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[VIDEOS_ENABLED] = enabled }
    }

    suspend fun setAlertsMuted(muted: Boolean) {
        context.broPrefsDataStore.edit { it[ALERTS_MUTED] = muted }
    }

    suspend fun setShowBatteryStats(show: Boolean) {
        context.broPrefsDataStore.edit { it[SHOW_BATTERY_STATS] = show }
    }

    /**
     * Persists the enum's name, not its ordinal, so reordering ChatTextSize keeps saved choices,
     * while renaming a constant makes the read flow fall back to the first entry.
     */
    suspend fun setChatTextSize(size: ChatTextSize) {
        context.broPrefsDataStore.edit { it[CHAT_TEXT_SIZE] = size.name }
    }

    suspend fun setChatTimestamps(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TIMESTAMPS] = enabled }
    }

    suspend fun setChatEmoteImages(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_EMOTE_IMAGES] = enabled }
    }

    suspend fun setChatHideEmotes(hide: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_HIDE_EMOTES] = hide }
    }

    suspend fun setChatHideBots(hide: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_HIDE_BOTS] = hide }
    }

    suspend fun setChatShowBadges(show: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_SHOW_BADGES] = show }
    }

    suspend fun setChatThirdPartyEmotes(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_THIRD_PARTY_EMOTES] = enabled }
    }

    /**
     * Only flips the TTS master flag. The skip, announce and voice settings keep their own keys
     * and stored values while TTS is off, so they apply again when it is re-enabled.
     */
    suspend fun setChatTtsEnabled(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_ENABLED] = enabled }
    }

    suspend fun setChatTtsSkipBots(skip: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_SKIP_BOTS] = skip }
    }

    suspend fun setChatTtsSkipEmotes(skip: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_SKIP_EMOTES] = skip }
    }

    suspend fun setChatTtsAnnounceSender(announce: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_ANNOUNCE_SENDER] = announce }
    }

    suspend fun setChatHideCommands(hide: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_HIDE_COMMANDS] = hide }
    }

    suspend fun setChatCascadeAnimation(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_CASCADE_ANIMATION] = enabled }
    }

    suspend fun setChatTtsSkipCommands(skip: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_SKIP_COMMANDS] = skip }
    }

    /**
     * Rendered-chat emoji hiding and TTS emoji skipping are separate keys with opposite defaults
     * (hide off, skip on); setting one never touches the other.
     */
    suspend fun setChatHideEmojis(hide: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_HIDE_EMOJIS] = hide }
    }

    suspend fun setChatTtsSkipEmojis(skip: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_SKIP_EMOJIS] = skip }
    }

    /**
     * Any string is stored as given, and no check against installed voices happens here.
     */
    suspend fun setChatTtsVoiceName(name: String) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_VOICE_NAME] = name }
    }

    suspend fun setChatTtsRandomVoice(random: Boolean) {
        context.broPrefsDataStore.edit { it[CHAT_TTS_RANDOM_VOICE] = random }
    }

    suspend fun setBackgroundChatEnabled(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[BACKGROUND_CHAT_ENABLED] = enabled }
    }

    suspend fun setAutoUpdateCheck(enabled: Boolean) {
        context.broPrefsDataStore.edit { it[AUTO_UPDATE_CHECK] = enabled }
    }

    /**
     * Stores the value as given, so writing a lower code moves the marker back; keeping it the
     * highest acknowledged code is up to the caller.
     */
    suspend fun setWhatsNewLastSeenVersion(versionCode: Int) {
        context.broPrefsDataStore.edit { it[WHATS_NEW_LAST_SEEN] = versionCode }
    }

    suspend fun setWhatsNewOptOut(optedOut: Boolean) {
        context.broPrefsDataStore.edit { it[WHATS_NEW_OPT_OUT] = optedOut }
    }

    /** An empty [url] clears the override. */
    override suspend fun setRumbleApiUrl(url: String) {
        // Here it is the MutablePreferences inside the edit, so this calls a setRumbleApiUrl
        // defined for that type rather than recursing into this method. The whole write, including
        // clearing on an empty url, runs inside this one edit.
        context.broPrefsDataStore.edit { it.setRumbleApiUrl(url) }
    }

    /** An empty [key] clears the override. */
    suspend fun setYoutubeApiKey(key: String) {
        // Delegates to a setYoutubeApiKey on the edited preferences, as setRumbleApiUrl does.
        // Unlike that method, this one is not an interface override, so only holders of
        // BroPrefsStore itself can call it.
        context.broPrefsDataStore.edit { it.setYoutubeApiKey(key) }
    }

    /**
     * Writes imported chat fields in a single edit, so an import never persists only part of them.
     * Null fields are left unchanged.
     */
    override suspend fun applyImportedChatFields(
        chatTextSize: ChatTextSize?,
        chatTimestamps: Boolean?,
        chatCascadeAnimation: Boolean?,
        chatEmoteImages: Boolean?,
        chatHideEmotes: Boolean?,
        chatHideBots: Boolean?,
        chatShowBadges: Boolean?,
        chatThirdPartyEmotes: Boolean?,
        chatTtsEnabled: Boolean?,
        chatTtsSkipBots: Boolean?,
        chatTtsSkipEmotes: Boolean?,
        chatTtsAnnounceSender: Boolean?,
        chatHideCommands: Boolean?,
        chatTtsSkipCommands: Boolean?,
        chatHideEmojis: Boolean?,
        chatTtsSkipEmojis: Boolean?,
        chatTtsVoiceName: String?,
        chatTtsRandomVoice: Boolean?,
        youtubeApiKey: String?,
    ) {
        // All writes share one edit transaction, so a failed import persists none of them.
        context.broPrefsDataStore.edit { prefs ->
            prefs.applyImportedChatFields(
                chatTextSize, chatTimestamps, chatCascadeAnimation, chatEmoteImages, chatHideEmotes,
                chatHideBots, chatShowBadges, chatThirdPartyEmotes, chatTtsEnabled, chatTtsSkipBots,
                chatTtsSkipEmotes, chatTtsAnnounceSender, chatHideCommands, chatTtsSkipCommands,
                chatHideEmojis, chatTtsSkipEmojis, chatTtsVoiceName, chatTtsRandomVoice, youtubeApiKey,
            )
        }
    }

    /**
     * The key name strings are the on-disk identifiers. Renaming a string orphans its stored
     * value, and the flow reverts to its default; renaming the Kotlin constant is harmless. The
     * keys are internal, so other code in the module can read or write the same entries.
     */
    internal companion object {
        val VIDEOS_ENABLED = booleanPreferencesKey("videos_enabled")
        val ALERTS_MUTED = booleanPreferencesKey("alerts_muted")
        val SHOW_BATTERY_STATS = booleanPreferencesKey("show_battery_stats")
        /**
         * A string key because the text size is stored by enum name rather than by ordinal.
         */
        val CHAT_TEXT_SIZE = stringPreferencesKey("chat_text_size")
        val CHAT_TIMESTAMPS = booleanPreferencesKey("chat_timestamps")
        val CHAT_EMOTE_IMAGES = booleanPreferencesKey("chat_emote_images")
        val CHAT_HIDE_EMOTES = booleanPreferencesKey("chat_hide_emotes")
        val CHAT_HIDE_BOTS = booleanPreferencesKey("chat_hide_bots")
        val CHAT_SHOW_BADGES = booleanPreferencesKey("chat_show_badges")
        val CHAT_THIRD_PARTY_EMOTES = booleanPreferencesKey("chat_third_party_emotes")
        val CHAT_TTS_ENABLED = booleanPreferencesKey("chat_tts_enabled")
        val CHAT_TTS_SKIP_BOTS = booleanPreferencesKey("chat_tts_skip_bots")
        val CHAT_TTS_SKIP_EMOTES = booleanPreferencesKey("chat_tts_skip_emotes")
        val CHAT_TTS_ANNOUNCE_SENDER = booleanPreferencesKey("chat_tts_announce_sender")
        val CHAT_HIDE_COMMANDS = booleanPreferencesKey("chat_hide_commands")
        val CHAT_CASCADE_ANIMATION = booleanPreferencesKey("chat_cascade_animation")
        val CHAT_TTS_SKIP_COMMANDS = booleanPreferencesKey("chat_tts_skip_commands")
        val CHAT_HIDE_EMOJIS = booleanPreferencesKey("chat_hide_emojis")
        val CHAT_TTS_SKIP_EMOJIS = booleanPreferencesKey("chat_tts_skip_emojis")
        val CHAT_TTS_VOICE_NAME = stringPreferencesKey("chat_tts_voice_name")
        val CHAT_TTS_RANDOM_VOICE = booleanPreferencesKey("chat_tts_random_voice")
        /**
         * The stored name carries a version suffix that the constant name lacks; keep the string
         * unchanged if the constant is renamed.
         */
        val WHATS_NEW_LAST_SEEN = intPreferencesKey("whats_new_last_seen_version")
        val WHATS_NEW_OPT_OUT = booleanPreferencesKey("whats_new_opt_out")
        /**
         * Both override keys hold strings, and an empty or missing value means no override, which
         * is why their flows default to the empty string.
         */
        val RUMBLE_API_URL = stringPreferencesKey("rumble_api_url")
        val YOUTUBE_API_KEY = stringPreferencesKey("youtube_api_key")
        /**
         * Stored under a longer name than the constant suggests; the string, not the constant,
         * must stay fixed to keep existing settings.
         */
        val AUTO_UPDATE_CHECK = booleanPreferencesKey("auto_update_check_on_launch")
        val BACKGROUND_CHAT_ENABLED = booleanPreferencesKey("background_chat_enabled")
    }
}

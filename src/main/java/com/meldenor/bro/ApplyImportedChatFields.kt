/*
 * Copies imported chat and text-to-speech settings onto a mutable preferences object, one key per
 * argument. A null argument means the import had no value for that setting, so its stored entry is
 * left untouched rather than removed. A non-null value overwrites whatever was there.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.chat.ChatTextSize

internal suspend fun MutablePreferences.applyImportedChatFields(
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
    // The text size is saved as its enum constant's name string, so a constant renamed later would
    // no longer match strings already stored under this key.
    chatTextSize?.let { this[BroPrefsStore.CHAT_TEXT_SIZE] = it.name }
    chatTimestamps?.let { this[BroPrefsStore.CHAT_TIMESTAMPS] = it }
    chatCascadeAnimation?.let { this[BroPrefsStore.CHAT_CASCADE_ANIMATION] = it }
    chatEmoteImages?.let { this[BroPrefsStore.CHAT_EMOTE_IMAGES] = it }
    chatHideEmotes?.let { this[BroPrefsStore.CHAT_HIDE_EMOTES] = it }
    chatHideBots?.let { this[BroPrefsStore.CHAT_HIDE_BOTS] = it }
    chatShowBadges?.let { this[BroPrefsStore.CHAT_SHOW_BADGES] = it }
    chatThirdPartyEmotes?.let { this[BroPrefsStore.CHAT_THIRD_PARTY_EMOTES] = it }
    chatTtsEnabled?.let { this[BroPrefsStore.CHAT_TTS_ENABLED] = it }
    chatTtsSkipBots?.let { this[BroPrefsStore.CHAT_TTS_SKIP_BOTS] = it }
    chatTtsSkipEmotes?.let { this[BroPrefsStore.CHAT_TTS_SKIP_EMOTES] = it }
    chatTtsAnnounceSender?.let { this[BroPrefsStore.CHAT_TTS_ANNOUNCE_SENDER] = it }
    chatHideCommands?.let { this[BroPrefsStore.CHAT_HIDE_COMMANDS] = it }
    chatTtsSkipCommands?.let { this[BroPrefsStore.CHAT_TTS_SKIP_COMMANDS] = it }
    chatHideEmojis?.let { this[BroPrefsStore.CHAT_HIDE_EMOJIS] = it }
    chatTtsSkipEmojis?.let { this[BroPrefsStore.CHAT_TTS_SKIP_EMOJIS] = it }
    chatTtsVoiceName?.let { this[BroPrefsStore.CHAT_TTS_VOICE_NAME] = it }
    chatTtsRandomVoice?.let { this[BroPrefsStore.CHAT_TTS_RANDOM_VOICE] = it }
    // Unlike the voice name, the key is trimmed before saving: "  abc " is stored as "abc", and an
    // all-space value is still written, as an empty string.
    youtubeApiKey?.let { this[BroPrefsStore.YOUTUBE_API_KEY] = it.trim() }
}

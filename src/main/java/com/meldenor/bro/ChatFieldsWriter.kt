/*
 * Defines one suspend method through which imported chat, text-to-speech and YouTube key settings
 * are written.
 */
package com.meldenor.bro

import com.meldenor.stream.core.chat.ChatTextSize

/** Write surface for chat fields from an import. */
interface ChatFieldsWriter {
    /**
     * Each argument is nullable and independent, so one call can carry any subset of the imported
     * fields, and it must be called from a coroutine.
     */
    suspend fun applyImportedChatFields(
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
    )
}

/*
 * Exposes the application's chat engine to the chat monitor UI: its setting flows, tabs, emotes,
 * status and per-source messages. The only state this view model keeps itself is the event-kind
 * filter. It forwards the resumed and monitor-visible lifecycle signals to the engine. The
 * companion merges per-source message lists through mergeChatMessages.
 */
package com.meldenor.bro.chat

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.meldenor.bro.BroApplication
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.mergeChatMessages

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Presentation wrapper: every setting lives in the application's
 * [BroChatEngine]. The VM only adds monitor-UI-scoped state
 * (event-kind selection) and delegates lifecycle to the engine.
 */
class ChatPanelViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws if the Application is not a BroApplication.
     */
    private val engine = (app as BroApplication).getChatEngine()

    val textSize = engine.textSize
    val showTimestamps = engine.showTimestamps
    val emoteImages = engine.emoteImages
    val hideEmotes = engine.hideEmotes
    val hideBots = engine.hideBots
    val showBadges = engine.showBadges
    val hideCommands = engine.hideCommands
    val hideEmojis = engine.hideEmojis
    val cascadeAnimation = engine.cascadeAnimation
    val tabs = engine.tabs
    val thirdPartyEmotesBySource = engine.thirdPartyEmotesBySource
    val chatStatusBySource = engine.chatStatusBySource
    val messagesBySource = engine.messagesBySource

    /**
     * Starts with every ChatEventKind enabled and lasts only as long as this view model.
     */
    private val _enabledEventKinds = MutableStateFlow(ChatEventKind.entries.toSet())
    val enabledEventKinds: StateFlow<Set<ChatEventKind>> = _enabledEventKinds

    fun setEnabledEventKinds(kinds: Set<ChatEventKind>) {
        // Replaces the whole set rather than toggling single kinds.
        _enabledEventKinds.value = kinds
    }

    fun setResumed(resumed: Boolean) {
        engine.setResumed(resumed)
    }

    fun setMonitorVisible(visible: Boolean) {
        engine.setMonitorVisible(visible)
    }

    /**
     * mergeAll flattens the source lists in map iteration order and passes empty lists for the
     * three other list arguments of mergeChatMessages. Every filter flag defaults to off.
     */
    companion object {
        /**
         * Merges the messages of all sources through the shared
         * [mergeChatMessages] with the given filters.
         */
        fun mergeAll(
            bySource: Map<String, List<ChatMessage>>,
            hideBots: Boolean = false,
            hideEmoteOnly: Boolean = false,
            hideCommands: Boolean = false,
            hideEmojiOnly: Boolean = false,
        ): List<ChatMessage> = mergeChatMessages(
            bySource.values.flatten(),
            emptyList(),
            emptyList(),
            emptyList(),
            hideBots,
            hideEmoteOnly,
            hideCommands,
            hideEmojiOnly,
        )
    }
}

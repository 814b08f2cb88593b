/*
 * Exposes user preferences held by BroPrefsStore as StateFlows for the UI, and sends every change
 * request back to that store. Each store flow is converted with stateIn in viewModelScope, so
 * collectors get a current value at once and the store is observed only while something is
 * subscribed. Each setter launches a coroutine that calls the matching store setter. None of them
 * changes a StateFlow directly, so the UI sees a new value only after the store's flow emits it.
 */
package com.meldenor.bro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChatTextSize
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BroPrefsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Built once per ViewModel from the Application, so it survives activity recreation and is
     * shared by every flow and setter below.
     */
    private val store = BroPrefsStore(app)

    /**
     * WhileSubscribed(5_000) keeps the store flow collected for five seconds after the last
     * collector leaves. A screen rotation that resubscribes within that window reuses the running
     * collection and its current value; a screen left for longer stops it, and the next subscriber
     * restarts it. The third argument is only the value read before the store's first emission.
     */
    val videosEnabled = store.videosEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val alertsMuted = store.alertsMuted.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val showBatteryStats = store.showBatteryStats.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * Until the store emits, chat text size reads as MEDIUM; the same holds for each Boolean
     * default on the neighbouring lines.
     */
    val chatTextSize = store.chatTextSize.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatTextSize.MEDIUM)
    val chatTimestamps = store.chatTimestamps.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatEmoteImages = store.chatEmoteImages.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatHideEmotes = store.chatHideEmotes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val chatHideBots = store.chatHideBots.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val chatShowBadges = store.chatShowBadges.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatThirdPartyEmotes = store.chatThirdPartyEmotes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatTtsEnabled = store.chatTtsEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val chatTtsSkipBots = store.chatTtsSkipBots.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatTtsSkipEmotes = store.chatTtsSkipEmotes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatTtsAnnounceSender = store.chatTtsAnnounceSender.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val chatHideCommands = store.chatHideCommands.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val chatTtsSkipCommands = store.chatTtsSkipCommands.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatHideEmojis = store.chatHideEmojis.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val chatTtsSkipEmojis = store.chatTtsSkipEmojis.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val chatCascadeAnimation = store.chatCascadeAnimation.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * String settings start empty here and keep that value only until the store's first emission.
     */
    val chatTtsVoiceName = store.chatTtsVoiceName.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val chatTtsRandomVoice = store.chatTtsRandomVoice.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val backgroundChatEnabled = store.backgroundChatEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val youtubeApiKey = store.youtubeApiKey.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val autoUpdateCheck = store.autoUpdateCheck.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * Fire-and-forget: the write runs in viewModelScope, so it is cancelled if the ViewModel is
     * cleared before the store finishes, and the caller gets no result or error back.
     */
    fun setChatEmoteImages(enabled: Boolean) {
        viewModelScope.launch { store.setChatEmoteImages(enabled) }
    }

    fun setChatHideEmotes(hide: Boolean) {
        viewModelScope.launch { store.setChatHideEmotes(hide) }
    }

    fun setChatHideBots(hide: Boolean) {
        viewModelScope.launch { store.setChatHideBots(hide) }
    }

    fun setChatShowBadges(show: Boolean) {
        viewModelScope.launch { store.setChatShowBadges(show) }
    }

    fun setChatThirdPartyEmotes(enabled: Boolean) {
        viewModelScope.launch { store.setChatThirdPartyEmotes(enabled) }
    }

    fun setChatTtsEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setChatTtsEnabled(enabled) }
    }

    fun setChatTtsSkipBots(skip: Boolean) {
        viewModelScope.launch { store.setChatTtsSkipBots(skip) }
    }

    fun setChatTtsSkipEmotes(skip: Boolean) {
        viewModelScope.launch { store.setChatTtsSkipEmotes(skip) }
    }

    fun setChatTtsAnnounceSender(announce: Boolean) {
        viewModelScope.launch { store.setChatTtsAnnounceSender(announce) }
    }

    fun setChatHideCommands(hide: Boolean) {
        viewModelScope.launch { store.setChatHideCommands(hide) }
    }

    fun setChatCascadeAnimation(enabled: Boolean) {
        viewModelScope.launch { store.setChatCascadeAnimation(enabled) }
    }

    fun setChatTtsSkipCommands(skip: Boolean) {
        viewModelScope.launch { store.setChatTtsSkipCommands(skip) }
    }

    fun setChatHideEmojis(hide: Boolean) {
        viewModelScope.launch { store.setChatHideEmojis(hide) }
    }

    fun setChatTtsSkipEmojis(skip: Boolean) {
        viewModelScope.launch { store.setChatTtsSkipEmojis(skip) }
    }

    /**
     * The name is passed through unchanged, with no trimming or validation here. Rapid calls are
     * not queued, so the order of overlapping writes depends on the store.
     */
    fun setChatTtsVoiceName(name: String) {
        viewModelScope.launch { store.setChatTtsVoiceName(name) }
    }

    fun setChatTtsRandomVoice(random: Boolean) {
        viewModelScope.launch { store.setChatTtsRandomVoice(random) }
    }

    fun setBackgroundChatEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setBackgroundChatEnabled(enabled) }
    }

    /**
     * Same pass-through as the voice name: the key is stored as given and read back through
     * youtubeApiKey.
     */
    fun setYoutubeApiKey(key: String) {
        viewModelScope.launch { store.setYoutubeApiKey(key) }
    }

    fun setVideosEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setVideosEnabled(enabled) }
    }

    fun setAlertsMuted(muted: Boolean) {
        viewModelScope.launch { store.setAlertsMuted(muted) }
    }

    fun setShowBatteryStats(show: Boolean) {
        viewModelScope.launch { store.setShowBatteryStats(show) }
    }

    /**
     * Takes the enum value directly, so only ChatTextSize constants can reach the store from here.
     */
    fun setChatTextSize(size: ChatTextSize) {
        viewModelScope.launch { store.setChatTextSize(size) }
    }

    fun setChatTimestamps(enabled: Boolean) {
        viewModelScope.launch { store.setChatTimestamps(enabled) }
    }

    /**
     * As with every setter here, the new value shows up in autoUpdateCheck only once the store's
     * flow emits it.
     */
    fun setAutoUpdateCheck(enabled: Boolean) {
        viewModelScope.launch { store.setAutoUpdateCheck(enabled) }
    }
}

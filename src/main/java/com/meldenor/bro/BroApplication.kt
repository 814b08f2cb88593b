/*
 * Builds the app-wide services once in onCreate and exposes them through getters, which must not
 * run before onCreate because their fields are lateinit. Lifecycle callbacks count started
 * activities to report visibility to the audio host and to a foreground flag, and they record
 * created and destroyed activities in AppExitSignal. A coroutine on the main thread combines that
 * flag with preference and stream flows to switch the foreground service's chat duty. The class
 * also gives Coil a singleton image loader that can decode animated images.
 */
package com.meldenor.bro

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.gif.AnimatedImageDecoder

import com.meldenor.bro.audio.BroAudioSourceStore
import com.meldenor.bro.chat.BroAudioServiceController
import com.meldenor.bro.chat.BroChatEngine
import com.meldenor.bro.chat.BroForegroundService
import com.meldenor.bro.preview.MonitoredStreamStore
import com.meldenor.bro.preview.YouTubeVideoInfoClient
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class BroApplication : Application(), SingletonImageLoader.Factory {
    private lateinit var chatEngine: BroChatEngine
    private lateinit var audioWebSourceHost: AudioWebSourceHost
    private lateinit var deviceStatsMonitor: DeviceStatsMonitor
    /** Shared OkHttp-backed YouTube video info client. */
    val youtubeVideoInfoClient: YouTubeVideoInfoClient = YouTubeVideoInfoClient(OkHttpClient())

    /**
     * Whether at least one activity is started; the lifecycle callbacks write it and the chat duty
     * collector reads it.
     */
    private val appForeground = kotlinx.coroutines.flow.MutableStateFlow(false)

    /**
     * Activities are counted rather than flagged because the next activity starts before the
     * previous one stops: A started (1), B started (2), A stopped (1), so the app stays visible.
     */
    private var startedActivityCount = 0
    /**
     * SupervisorJob stops one failing child from cancelling the scope, and Main.immediate collects
     * on the main thread without redispatching when already there.
     */
    private val appScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main.immediate,
    )

    fun getChatEngine(): BroChatEngine = chatEngine

    fun getAudioWebSourceHost(): AudioWebSourceHost = audioWebSourceHost

    fun getDeviceStatsMonitor(): DeviceStatsMonitor = deviceStatsMonitor

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(AnimatedImageDecoder.Factory()) }
            .build()

    override fun onCreate() {
        super.onCreate()
        chatEngine = BroChatEngine(this, youtubeVideoInfoClient)
        deviceStatsMonitor = DeviceStatsMonitor(this)
        audioWebSourceHost = AudioWebSourceHost(
            context = this,
            audioSources = combine(
                BroAudioSourceStore(this).audioSources,
                BroPrefsStore(this).alertsMuted,
            ) { sources, muted ->
                if (muted) sources.map { it.copy(enabled = false) } else sources
            },
            notificationConfig = AudioWebSourceNotificationConfig(
                mainActivityClass = MainActivity::class.java,
                iconResId = R.drawable.ic_stat_audio,
                appName = getString(R.string.app_name),
                contentText = getString(R.string.audio_source_notification_text),
                exitIconResId = R.drawable.ic_notification_exit,
                exitLabel = getString(R.string.notification_action_exit),
                onExit = {},
            ),
            serviceController = BroAudioServiceController(),
        ).also { it.bind() }

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {
                AppExitSignal.onActivityCreated(activity)
            }
            override fun onActivityDestroyed(activity: android.app.Activity) {
                AppExitSignal.onActivityDestroyed(activity)
            }
            override fun onActivityStarted(activity: android.app.Activity) {
                // Only the 0 to 1 step reports visibility, so starting more activities sends
                // nothing again.
                startedActivityCount++
                if (startedActivityCount == 1) {
                    getAudioWebSourceHost().setAppVisible(true)
                    appForeground.value = true
                }
            }
            override fun onActivityStopped(activity: android.app.Activity) {
                // Only the 1 to 0 step marks the app hidden.
                startedActivityCount--
                if (startedActivityCount == 0) {
                    getAudioWebSourceHost().setAppVisible(false)
                    appForeground.value = false
                }
            }
            override fun onActivityResumed(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
        })

        // Turn chat duty on while background chat is enabled, a chat-capable stream exists
        // and the app is in the foreground; turn it off once background chat or the stream is gone.
        val streamStore = MonitoredStreamStore(this)
        val prefs = BroPrefsStore(this)
        // True when any monitored stream can supply chat under the current Rumble URL and YouTube
        // key, and false for an empty stream list.
        val hasChatStreams = combine(streamStore.streams, prefs.rumbleApiUrl, prefs.youtubeApiKey) { streams, rumbleApi, youtubeKey ->
            streams.any { it.hasChatSource(rumbleApi, youtubeKey) }
        }
        val shouldRunFlow = combine(
            prefs.backgroundChatEnabled,
            hasChatStreams,
        ) { bgChat, hasStreams -> bgChat && hasStreams }.distinctUntilChanged()

        appScope.launch {
            // Going to the background while shouldRun is still true makes no call, so (true, true)
            // followed by (true, false) leaves a running duty on, and only shouldRun turning false
            // stops it.
            combine(shouldRunFlow, appForeground) { shouldRun, foreground -> shouldRun to foreground }
                .distinctUntilChanged()
                .collect { (shouldRun, foreground) ->
                    if (shouldRun && foreground) BroForegroundService.setChatDuty(this@BroApplication, true)
                    else if (!shouldRun) BroForegroundService.setChatDuty(this@BroApplication, false)
                }
        }
    }
}

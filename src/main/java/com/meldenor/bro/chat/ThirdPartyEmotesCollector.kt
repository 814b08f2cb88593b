package com.meldenor.bro.chat

import android.util.Log
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Keeps one emote-fetch job per feed key and publishes the merged emote maps per tab. */
internal class ThirdPartyEmotesCollector(
    private val perKey: kotlinx.coroutines.flow.MutableStateFlow<Map<String, Map<String, ThirdPartyEmote>>>,
    private val jobs: HashMap<String, Job>,
    private val scope: kotlinx.coroutines.channels.ProducerScope<Map<String, Map<String, ThirdPartyEmote>>>,
    private val engine: BroChatEngine,
) : FlowCollector<List<Triple<ChatTab, String, String?>>> {
    override suspend fun emit(value: List<Triple<ChatTab, String, String?>>) {
        // Jobs are keyed by the feed key and emote maps by tab.key, so each set is pruned against
        // its own keys.
        val liveKeys = value.map { it.second }.toSet()
        val liveTabKeys = value.map { it.first.key }.toSet()
        // GC emote maps for tabs that left the set.
        for (key in perKey.value.keys - liveTabKeys) {
            perKey.update { it - key }
        }
        // Cancel jobs for tabs that left the feed set.
        for (key in jobs.keys - liveKeys) {
            jobs.remove(key)?.cancel()
        }
        for ((tab, key, youtubeChannelId) in value) {
            // A running or finished job blocks a new fetch. A key is fetched again only after it
            // leaves the set and comes back.
            if (jobs.containsKey(key)) continue
            jobs[key] = scope.launch {
                try {
                    val global = engine.thirdPartyEmoteFetcher.globalEmotes()
                    // Pick the channel fetch by platform. Rumble (and any custom tab)
                    // has no provider and contributes none.
                    val channel = when (tab.platform) {
                        MonitoredPlatform.KICK, MonitoredPlatform.TWITCH ->
                            engine.fetchChannelThirdPartyEmotes(tab.platform, tab.label)
                        MonitoredPlatform.YOUTUBE ->
                            youtubeChannelId
                                ?.let { engine.thirdPartyEmoteFetcher.channelEmotes("youtube", it) }
                                ?: emptyList()
                        MonitoredPlatform.RUMBLE, MonitoredPlatform.CUSTOM -> emptyList()
                    }
                    // The tab may have left the set while this job was suspended in the
                    // fetch; don't republish an emote map for it then.
                    if (!isActive) return@launch
                    // update applies atomically, so concurrent jobs don't overwrite each other's
                    // entries.
                    perKey.update { it + (tab.key to mergeThirdPartyEmotes(global, channel)) }
                } catch (e: CancellationException) {
                    // Structured-concurrency cancellation MUST propagate.
                    throw e
                } catch (t: Throwable) {
                    // One tab's failed emote fetch must NOT propagate out of this
                    // coroutine scope; the tab just gets no third-party emotes.
                    Log.w(
                        "BroChatEngine",
                        "third-party emotes: unexpected failure for ${tab.key} " +
                            "(no third-party emotes for this channel)",
                        t,
                    )
                }
            }
        }
    }
}

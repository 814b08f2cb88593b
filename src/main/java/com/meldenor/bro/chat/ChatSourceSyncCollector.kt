package com.meldenor.bro.chat

import com.meldenor.bro.chat.BroChatEngine.ChatSource
import com.meldenor.bro.chat.BroChatEngine.Companion.PER_CHANNEL_CAP
import com.meldenor.bro.chat.BroChatEngine.Companion.RUMBLE_SOURCE_KEY
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chatclient.ChatConnectionEvent
import java.util.HashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One new `ChatSource` snapshot: cancel jobs (and drop their chat buffers and status)
 * for sources that disappeared, then spawn a flow collector for each newly present
 * source. Each per-source coroutine folds the engine's connection events into the
 * shared [perSource] buffer; the first [ChatConnectionEvent.Subscribed] per Kick
 * connection triggers a history backfill into that buffer.
 */
internal class ChatSourceSyncCollector(
    private val jobs: HashMap<String, Job>,
    private val perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
    private val engine: BroChatEngine,
    private val scope: ProducerScope<Map<String, List<ChatMessage>>>,
) : FlowCollector<List<ChatSource>> {
    override suspend fun emit(value: List<ChatSource>) {
        val active = value.map { it.key }.toSet()
        // The Rumble source is never torn down here, even when it is missing from the snapshot.
        val stale = (jobs.keys + perSource.value.keys).filter {
            it !in active && it != RUMBLE_SOURCE_KEY
        }
        // Keys come from both the job map and the buffer map, so a buffer left with no job is
        // dropped too.
        for (key in stale) {
            // A key held only in the buffer map has no job, so remove returns null and nothing is
            // cancelled.
            jobs.remove(key)?.cancel()
            perSource.update { it - key }
            engine.statusBySource.update { it - key }
            engine.youtubeChannelIds.update { it - key }
        }
        for (source in value) {
            // A source that already has a job keeps its running connection, so repeated snapshots
            // never reconnect it.
            if (source.key in jobs) continue
            // Launched in the producer scope, so cancelling that scope cancels every per-source
            // collector.
            jobs[source.key] = scope.launch {
                // Per connection (per coroutine lifetime): backfill the buffer once,
                // on the first Subscribed we see.
                var backfilled = false
                engine.connect(source).collect { event ->
                    when (event) {
                        // Buffers are capped at 120 messages per source.
                        is ChatConnectionEvent.Line -> perSource.update { map ->
                            map + (source.key to appendChatLine(map[source.key].orEmpty(), event.message, PER_CHANNEL_CAP))
                        }
                        is ChatConnectionEvent.Lines -> perSource.update { map ->
                            map + (source.key to appendChatLines(map[source.key].orEmpty(), event.messages, PER_CHANNEL_CAP))
                        }
                        is ChatConnectionEvent.Subscribed -> {
                            if (!backfilled && source.platform == MonitoredPlatform.KICK) {
                                backfilled = true
                                // Passes this source's coroutine scope, not the producer scope.
                                engine.backfillHistory(this, source, event.channelId, event.subscriberBadgeTiers, perSource)
                            }
                        }
                        is ChatConnectionEvent.Status -> {
                            // The status is recorded even for Disabled; only the buffer is
                            // dropped, and the status entry remains.
                            engine.statusBySource.update { it + (source.key to event.status) }
                            // Chat turned off: drop the buffered scrollback for this source.
                            if (event.status is ChatStatus.Disabled) {
                                perSource.update { it - source.key }
                            }
                        }
                        is ChatConnectionEvent.ChannelId -> engine.youtubeChannelIds.update { it + (source.key to event.channelId) }
                    }
                }
            }
        }
    }
}

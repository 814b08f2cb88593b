/*
 * Speaks chat messages that are new since the previous emission, across all sources, but only
 * while the enabled flag is true. The per-source seen sets and the primed flag live in shared Ref
 * holders, so they persist across emissions. Each emission plans every source with planChatTts and
 * replaces the seen map. It then merges and sorts the fresh messages, filters and renders each
 * one, and passes it to chatTts.speak.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.isBotSender
import com.meldenor.stream.core.chat.isCommandMessage
import com.meldenor.stream.core.chat.pickVoiceForSender
import com.meldenor.stream.core.chat.planChatTts
import com.meldenor.stream.core.chat.ttsUtterance

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Speaks new chat messages from every source, oldest first.
 */
internal class TtsSpeakCollector(
    private val ttsSeenBySource: Ref.ObjectRef<Map<String, Set<String>>>,
    private val ttsPrimed: Ref.BooleanRef,
    private val engine: BroChatEngine,
    private val cachedRandomVoiceNames: Ref.ObjectRef<List<String>?>,
) : FlowCollector<Pair<Boolean, BroChatEngine.TtsSpeakInputs>> {
    override suspend fun emit(pair: Pair<Boolean, BroChatEngine.TtsSpeakInputs>) {
        val (enabled, inp) = pair
        // A disabled emission returns before planning, so the seen sets and the primed flag stay
        // unchanged.
        if (!enabled) return
        // Plan fresh messages per source.
        val seenPerSource = HashMap<String, Set<String>>(inp.bySourceWithEmotes.size)
        val freshMessages = ArrayList<ChatMessage>()
        for (srcEntry in inp.bySourceWithEmotes) {
            val plan = planChatTts(
                srcEntry.value,
                ttsSeenBySource.element[srcEntry.key] ?: emptySet(),
                ttsPrimed.element,
            )
            seenPerSource[srcEntry.key] = plan.nextSeen
            freshMessages.addAll(plan.toSpeak)
        }
        // The whole map is replaced, so a source missing from this emission loses its seen set.
        ttsSeenBySource.element = seenPerSource
        // Only the first enabled emission passes false as the primed flag to planChatTts.
        ttsPrimed.element = true
        if (freshMessages.size > 1) freshMessages.sortWith(ChatMessageEpochComparator())
        val randomOn = engine.ttsRandomVoice.value
        // Voice names are cached only once the engine reports a non-empty list.
        val randomVoiceNames = if (randomOn && freshMessages.isNotEmpty()) {
            cachedRandomVoiceNames.element ?: run {
                val voices = engine.chatTts.availableVoices().map { v -> v.name }
                // An empty result is not cached, so the next emission with messages asks the
                // engine again.
                if (voices.isNotEmpty()) cachedRandomVoiceNames.element = voices
                voices
            }
        } else emptyList()
        for (msg in freshMessages) {
            // Because && binds tighter than ||, a bot is skipped when skipBots is set, and a
            // command is skipped when skipCommands is set.
            if (inp.skipBots && isBotSender(msg.sender, msg.platform) ||
                inp.skipCommands && isCommandMessage(msg)
            ) continue
            val line = ttsUtterance(msg, inp.skipEmotes, inp.skipEmojis, inp.announceSender) ?: continue
            // With random voice off, a blank configured voice name becomes null.
            val voiceName = if (randomOn) pickVoiceForSender(msg.sender, randomVoiceNames) else engine.ttsVoiceName.value.takeIf { it.isNotBlank() }
            // This is true when random voice is on but no voice names are known.
            val needsSupply = randomOn && randomVoiceNames.isEmpty()
            engine.chatTts.speak(voiceName, needsSupply, line)
        }
    }
}

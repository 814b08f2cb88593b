package com.meldenor.bro.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.combine

/**
 * Applies one (tts, read chat) setting pair. State lives in the refs so it carries across calls;
 * the collect below suspends until the caller is cancelled.
 */
internal suspend fun BroChatEngine.ttsGate(
    ttsSeenBySource: Ref.ObjectRef<Map<String, Set<String>>>,
    ttsPrimed: Ref.BooleanRef,
    cachedRandomVoiceNames: Ref.ObjectRef<List<String>?>,
    pair: Pair<Boolean, Boolean>,
) {
    val (tts, ttsReadChat) = pair
    // TTS off: stop speech and clear all state, so turning it back on primes from the buffer again
    // instead of reading old messages.
    if (!tts) {
        chatTts.stop()
        ttsSeenBySource.element = emptyMap()
        ttsPrimed.element = false
        cachedRandomVoiceNames.element = null
        return
    }
    if (!ttsReadChat) {
        // "Read chat" is off: drop the priming and the cached voice names.
        ttsPrimed.element = false
        cachedRandomVoiceNames.element = null
        return
    }
    combine(
        bufferHydrated,
        combine(
            combine(
                ttsBySourceWithEmotes,
                ttsSkipEmotes,
                ttsSkipBots,
                ttsAnnounceSender,
                ttsSkipCommands,
            ) { allow, skip, skipBots, showSender, skipCommands ->
                SpeakOptions(
                    allow = allow,
                    skip = skip,
                    skipBots = skipBots,
                    showSender = showSender,
                    skipCommands = skipCommands,
                )
            },
            ttsSkipEmojis,
        ) { options, skipEmojis -> options.copy(skipEmojis = skipEmojis) },
    ) { hydrated, opts -> hydrated to opts }.collect { pair ->
            val (hydrated, opts) = pair
            // Skip the old buffer we already loaded on startup. Only messages
            // first seen after that get TTS.
            if (!hydrated) return@collect
            val messagesBySource = chatBuffer.value
            // The first hydrated snapshot only records every current id as seen and returns, so
            // nothing already in the buffer is spoken.
            if (!ttsPrimed.element) {
                ttsSeenBySource.element = messagesBySource.mapValues { (_, list) ->
                    list.map { it.id }.toSet()
                }
                ttsPrimed.element = true
                cachedRandomVoiceNames.element = null // (re)build from current device voices
                return@collect
            }
            val emoteTokens = activeEmoteTokenIndex.value
            // Display-name pool for "Random", rebuilt when the active style changes.
            val activeStyleId = ttsVoiceByStyle.value.activeStyleId
            // A null cache or a style id that differs from the one stored in the fingerprint
            // forces a rebuild of the pool.
            if (cachedRandomVoiceNames.element == null || cachedRandomVoiceNamesFingerprint.value != activeStyleId) {
                cachedRandomVoiceNames.element = TtsRandomVoiceNamePool.buildFromCurrentVoices(this@ttsGate)
                cachedRandomVoiceNamesFingerprint.value = activeStyleId
            }
            val randomVoiceNamesSnapshot = cachedRandomVoiceNames.element.orEmpty()
            ttsActiveStyleForGate.value = activeStyleId
            val ttsSource: TtsMessageSource = TtsSourceGate(
                    messagesBySource = messagesBySource,
                    ttsSeenBySource = ttsSeenBySource.element,
                    eligible = chatTts.eligibleSources(),
                    ttsBySourceWithEmotes = opts.allow,
                    skipEmojis = opts.skipEmojis,
                    skipEmotes = opts.skip,
                    skipBots = opts.skipBots,
                    activeEmoteTokensProvider = { emoteTokens },
                    showSender = opts.showSender,
                    annotateDisplay = { src, msg, showSender ->
                        displayWithPlatform(src, msg, showSender, activeEmoteTokensProvider = { emoteTokens })
                    },
                    styleVoiceFor = { member ->
                        if (!opts.showSender) {
                            // Without sender names there is no member lookup, so a voice is picked
                            // from the style's weights.
                            StyleVoicePicker.pickWeighted(activeStyleId)
                        } else {
                            displayNamesBySource.value[member.source]?.get(member.key)
                                ?.let { StyleVoicePicker.mostLikelyVoice(it, activeStyleId) }
                        }
                    },
                    speak = { source, msg, display, voice, pitch, randomVoiceNames, soundsAsEmojis ->
                        StyleVoiceSpeaker.speak(
                            chatTts = chatTts,
                            source = source,
                            msg = msg,
                            display = display,
                            voice = voice,
                            pitch = pitch,
                            randomVoiceNames = randomVoiceNames,
                            soundsAsEmojis = soundsAsEmojis,
                        )
                    },
                    fallbackVoice = { it.voicePiperKeyOrNull() },
                    lastSeenIds = ttsSeenBySource.element,
                    skipCommands = opts.skipCommands,
                )
                // lastSeenIds above captured the previous set; the new seen set is stored before
                // anything is queued.
                ttsSeenBySource.element = ttsSource.pendingSeenUpdate(messagesBySource)
            // A pending replay wins: it locks its source, is queued, and ends this emission
            // without reaching queueNow.
            ttsSource.queueReplay(cachedRandomVoiceNames.element)?.let { now ->
                    chatTts.lockReplaySource(now.source)
                    chatTts.queueReplay(now.source, now.message, now.display, now.emote, now.voice, now.pitch, now.randomVoiceNames, now.soundsAsEmojis)
                    return@collect
                }
            ttsSource.queueNow(cachedRandomVoiceNames.element)?.queueIn(chatTts)
        }
}

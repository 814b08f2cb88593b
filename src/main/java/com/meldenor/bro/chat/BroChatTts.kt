package com.meldenor.bro.chat

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.isBotSender
import com.meldenor.stream.core.chat.isCommandMessage
import com.meldenor.stream.core.chat.pickVoiceForSender
import com.meldenor.stream.core.chat.ttsUtterance
import java.util.Locale

/**
 * Reads chat lines aloud through the device's [TextToSpeech]. The engine starts on first use;
 * lines that arrive while it is starting are queued and spoken once it is ready.
 */
class BroChatTts(context: Context) {
    private val appContext = context.applicationContext
    private val lock = Any()
    private var engine: TextToSpeech? = null
    /** Null while the engine starts, then whether it started. */
    private var ready: Boolean? = null
    private val pending = ArrayList<Triple<String?, Boolean, String>>()
    private var utteranceSeq = 0L

    fun init() {
        synchronized(lock) {
            if (engine != null) return
            ready = null
            engine = TextToSpeech(appContext) { status -> onInit(status == TextToSpeech.SUCCESS) }
        }
    }

    private fun onInit(success: Boolean) {
        synchronized(lock) {
            ready = success
            if (success) pending.forEach { (voiceName, needsSupply, line) -> say(voiceName, needsSupply, line) }
            pending.clear()
        }
    }

    /** Offline voices of the device language, by name; empty until the engine is ready. */
    fun availableVoices(): List<Voice> = synchronized(lock) {
        val current = engine?.takeIf { ready == true } ?: return emptyList()
        val language = Locale.getDefault().language
        try {
            current.voices.orEmpty()
                .filter { !it.isNetworkConnectionRequired && it.locale.language == language && it.features?.contains("notInstalled") != true }
                .sortedBy { it.name }
        } catch (_: RuntimeException) {
            emptyList()
        }
    }

    /**
     * Speaks [message] unless a skip option drops it: a bot sender, a command, or nothing left to
     * say. With [randomVoice] each sender keeps one voice; otherwise [voiceName], blank for the
     * default voice.
     */
    fun speak(
        message: ChatMessage,
        skipEmotes: Boolean,
        skipBots: Boolean,
        announceSender: Boolean,
        skipCommands: Boolean,
        skipEmojis: Boolean,
        voiceName: String,
        randomVoice: Boolean,
    ) {
        if (skipBots && isBotSender(message.sender, message.platform) || skipCommands && isCommandMessage(message)) return
        val line = ttsUtterance(message, skipEmotes, skipEmojis, announceSender) ?: return
        val voiceNames = if (randomVoice) availableVoices().map { it.name } else emptyList()
        val voice = if (randomVoice) pickVoiceForSender(message.sender, voiceNames) else voiceName.takeIf { it.isNotBlank() }
        speak(voice, randomVoice && voiceNames.isEmpty(), line)
    }

    /**
     * Queues [line] in [voiceName] (null for the default voice). [needsSupply] asks for a random
     * voice when the caller had none to pick from.
     */
    fun speak(voiceName: String?, needsSupply: Boolean, line: String) {
        synchronized(lock) {
            init()
            when (ready) {
                null -> pending += Triple(voiceName, needsSupply, line)
                true -> say(voiceName, needsSupply, line)
                // The engine failed to start: nothing can be spoken.
                false -> Unit
            }
        }
    }

    private fun say(voiceName: String?, needsSupply: Boolean, line: String) {
        val current = engine ?: return
        val voices = availableVoices()
        val voice = voices.firstOrNull { it.name == voiceName }
            ?: voices.randomOrNull()?.takeIf { needsSupply }
            ?: current.defaultVoice
        if (voice != null) current.voice = voice
        current.speak(line, TextToSpeech.QUEUE_ADD, null, "chat-${utteranceSeq++}")
    }

    /** Drops queued lines and cuts off the one being spoken. */
    fun stop() {
        synchronized(lock) {
            pending.clear()
            engine?.stop()
        }
    }

    fun shutdown() {
        synchronized(lock) {
            pending.clear()
            engine?.shutdown()
            engine = null
            ready = null
        }
    }
}

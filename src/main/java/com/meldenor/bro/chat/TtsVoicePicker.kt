package com.meldenor.bro.chat

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A separate [TextToSpeech] instance whose only job is enumerating and previewing voices.
 *
 * Each call's freshly-created engine is tagged with a monotonically increasing creation
 * [generation] so a superseding [listVoiceNames] call cannot be overwritten/leaked by an
 * older, still-initializing one that happens to call back later than the newer one.
 */
class TtsVoicePicker(context: Context) {
    private val appContext = context.applicationContext
    private val lock = Any()
    private var engine: TextToSpeech? = null
    private var ready = false
    private var generation = 0
    private var pendingInit: CancellableContinuation<Boolean>? = null

    /**
     * (Re)creates the underlying engine and enumerates installed voices matching the device
     * locale's language. Any previously held engine is shut down first; the returned list is
     * empty (without error) if the engine fails to initialize or the platform hides the voice
     * list.
     */
    suspend fun listVoiceNames(): List<String> {
        // Bumping the generation marks any still-initializing earlier call as stale; its engine is
        // discarded when it registers or returns.
        val myGeneration = synchronized(lock) {
            generation += 1
            // Shutting down an engine that is still initializing unbinds it and its init callback
            // never comes, so the superseded call is answered here.
            pendingInit?.let { if (it.isActive) it.resume(false) }
            engine?.stop()
            engine?.shutdown()
            engine = null
            ready = false
            generation
        }
        val initializedCorrectly = suspendCancellableCoroutine<Boolean> { continuation ->
            lateinit var tts: TextToSpeech
            tts = TextToSpeech(appContext) { status ->
                synchronized(lock) {
                    if (continuation.isActive) {
                        // The init callback can arrive after cancellation or a newer call, so it
                        // resumes only while the continuation is still active.
                        continuation.resume(status == TextToSpeech.SUCCESS)
                    }
                }
            }
            // An engine created for a superseded call is shut down at once instead of being
            // stored, so it never leaks.
            synchronized(lock) {
                if (myGeneration == generation) {
                    engine = tts
                    pendingInit = continuation
                } else {
                    tts.shutdown()
                }
            }
            continuation.invokeOnCancellation {
                synchronized(lock) {
                    tts.shutdown()
                    // Clear the field only if it still holds this instance, so a newer call's
                    // engine stays.
                    if (engine === tts) engine = null
                }
            }
        }
        return synchronized(lock) {
            // A newer listVoiceNames() call replaced this one while it was still waiting on
            // initialization — bail rather than clobber that call's `ready`/`engine` state.
            if (myGeneration != generation) return@synchronized emptyList()
            // Set even on failure, so preview() stays disabled after a failed init.
            ready = initializedCorrectly
            val current = engine ?: return@synchronized emptyList()
            if (!initializedCorrectly) return@synchronized emptyList()
            val result = current.setLanguage(Locale.getDefault())
            // When the default locale lacks data, speech falls back to US English and voices are
            // filtered by that language code.
            val language = if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                current.setLanguage(Locale.US)
                Locale.US.language
            } else {
                Locale.getDefault().language
            }
            // Reading voices can throw from the engine, and that yields an empty list.
            try {
                (current.voices ?: emptySet<Voice>())
                    .filter { !it.isNetworkConnectionRequired && it.locale.language == language && it.features?.contains("notInstalled") != true }
                    .sortedBy { it.name }
                    .map { it.name }
            } catch (_: RuntimeException) {
                emptyList()
            }
        }
    }

    fun preview(voiceName: String, sampleText: String = "This is how this voice sounds.") {
        synchronized(lock) {
            val current = engine ?: return
            if (!ready) return
            try {
                val targetVoice = current.voices?.firstOrNull { it.name == voiceName } ?: return
                if (current.setVoice(targetVoice) != TextToSpeech.SUCCESS) return
                // QUEUE_FLUSH cuts off any preview still speaking.
                current.speak(sampleText, TextToSpeech.QUEUE_FLUSH, null, "voice-preview")
            } catch (_: RuntimeException) {
                // Engine failures leave the preview silent.
            }
        }
    }

    fun release() {
        synchronized(lock) {
            engine?.stop()
            engine?.shutdown()
            engine = null
            ready = false
        }
    }
}

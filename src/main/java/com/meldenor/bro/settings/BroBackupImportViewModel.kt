package com.meldenor.bro.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.ChatFieldsWriter
import com.meldenor.bro.audio.AudioSourceAccess
import com.meldenor.bro.audio.BroAudioSourceStore
import com.meldenor.bro.preview.AddOutcome
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.settingsbackup.SettingsBackup
import com.meldenor.stream.core.websource.WebSourceCodec
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val DECRYPT_TIMEOUT_MS = 20_000L

/** Failures that retrying the same file can't fix; the user has to pick again. */
fun isPermanentFileError(e: Throwable?): Boolean =
    e is SecurityException || e is FileNotFoundException || e is SettingsBackup.BadFormatException

/** The pending URI is dropped after a fully successful import or a permanent file error. */
fun shouldClearPendingUri(
    next: BroBackupImportViewModel.State,
    anyPhaseFailed: Boolean?,
    exception: Throwable?,
): Boolean =
    (next is BroBackupImportViewModel.State.Success && anyPhaseFailed == false) ||
        isPermanentFileError(exception)

/** Joins the per-phase notes into the one-line summary shown after an import. */
fun buildImportSummary(
    chatFieldsFailed: Boolean,
    channelNotes: List<String>,
    channelPhaseFailed: Boolean,
    chatTextSizeUnrecognized: Boolean,
    youtubeVideoUrlPresent: Boolean,
    audioSourcesRequested: Int,
    audioSourcesAdded: Int,
    audioSourcesUpdated: Int,
    audioImportFailed: Boolean,
): String {
    // Notes keep this fixed order: chat failure, channel notes, channel failure, text size,
    // YouTube, audio.
    val notes = mutableListOf<String>()
    if (chatFieldsFailed) {
        notes += "Chat/read-aloud settings: import failed (other parts of the import may still have applied)."
    }
    notes += channelNotes
    if (channelPhaseFailed) {
        notes += "Channels: one or more channel imports failed (your other settings above were still applied)."
    }
    if (chatTextSizeUnrecognized) {
        notes += "Text size setting from the backup wasn't recognized — left unchanged."
    }
    if (youtubeVideoUrlPresent) {
        notes += "YouTube channel not imported (Stream only stores your video URL, not a channel handle) — add it manually."
    }
    // No audio note is added when nothing was requested, even if audioImportFailed is set.
    if (audioSourcesRequested > 0) {
        notes += if (audioImportFailed) {
            "Audio sources: import failed (your other settings above were still applied)."
        } else {
            val counts = if (audioSourcesUpdated > 0) {
                "$audioSourcesAdded audio source(s) added, $audioSourcesUpdated updated"
            } else {
                "$audioSourcesAdded audio source(s) added"
            }
            // Anything neither added nor updated counts as skipped. For example, 5 requested, 2
            // added and 1 updated gives "2 audio source(s) added, 1 updated (2 skipped — already
            // at the maximum)."
            val skipped = audioSourcesRequested - audioSourcesAdded - audioSourcesUpdated
            // A zero or negative difference adds no skipped clause.
            if (skipped > 0) {
                "$counts ($skipped skipped — already at the maximum)."
            } else {
                "$counts."
            }
        }
    }
    // With no notes, a fixed success sentence is returned instead of an empty string.
    if (notes.isEmpty()) {
        return "Imported your chat and read-aloud settings."
    }
    return notes.joinToString(" ")
}

/**
 * JvmOverloads generates an (Application) constructor alongside the full one; the defaults wire
 * the Android-backed reader, prefs and audio store.
 */
class BroBackupImportViewModel @JvmOverloads constructor(
    app: Application,
    private val reader: BackupFileReader = AndroidBackupFileReader(app),
    private val prefs: ChatFieldsWriter = BroPrefsStore(app),
    private val audioStore: AudioSourceAccess = BroAudioSourceStore(app),
    /** Dispatcher the file read, the decrypt wait and the plan parse run on. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Dispatcher the decrypt itself runs on. See [BackupImportDispatcher]. */
    private val decryptDispatcher: CoroutineDispatcher = BackupImportDispatcher.value,
) : AndroidViewModel(app) {
    sealed interface State {
        data object Idle : State

        data object Working : State

        data class Success(val message: String) : State

        data class Error(val message: String) : State
    }

    // Decrypts run here, outside viewModelScope; cancelled in onCleared.
    private val decryptScope = CoroutineScope(SupervisorJob() + decryptDispatcher)

    override fun onCleared() {
        decryptScope.cancel()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The [Uri] of a backup file staged for import but not yet confirmed by the user.
     * Null when nothing is pending.
     */
    private val _pendingUri = MutableStateFlow<Uri?>(null)
    val pendingUri: StateFlow<Uri?> = _pendingUri.asStateFlow()

    /** Stages [uri] for import; null clears it. */
    fun setPendingUri(uri: Uri?) {
        _pendingUri.value = uri
    }

    /**
     * Read, decrypt, and merge the backup at [uri] into Bro's preferences using [password],
     * then try to add any Kick/Twitch/Rumble channels in the file via the supplied adders.
     */
    @Suppress("TooGenericExceptionCaught", "CyclomaticComplexMethod")
    fun `import`(
        uri: Uri,
        password: CharArray,
        addKick: suspend (String) -> AddOutcome,
        addTwitch: suspend (String) -> AddOutcome,
        addRumble: suspend (String) -> AddOutcome,
    ) {
        startImport(password, addKick, addTwitch, addRumble) { reader.read(uri) }
    }

    /**
     * Implementation of [import] with the file read supplied as [readBytes].
     * [password] is wiped once the import finishes, fails or is cancelled.
     */
    @Suppress("TooGenericExceptionCaught")
    internal fun startImport(
        password: CharArray,
        addKick: suspend (String) -> AddOutcome,
        addTwitch: suspend (String) -> AddOutcome,
        addRumble: suspend (String) -> AddOutcome,
        readBytes: suspend () -> ByteArray,
    ) {
        // Working doubles as the single-import lock; it is left only when the launched coroutine
        // publishes its final state.
        if (_state.value is State.Working) {
            // An import is already running: wipe the password and ignore this call.
            password.fill('\u0000')
            return
        }
        // A new attempt; its result has not been seen yet.
        resultSeen = false
        _state.value = State.Working
        viewModelScope.launch {
            try {
                val outcome =
                    runCatching {
                        val plan =
                            withContext(ioDispatcher) {
                                val bytes = readBytes()
                                // The decrypt runs on [decryptScope]; the wait for it is bounded at
                                // 20 seconds, and a decrypt still running afterwards is cancelled.
                                val deferred =
                                    decryptScope.async {
                                        SettingsBackup.decrypt(String(bytes, Charsets.UTF_8), password)
                                    }
                                val plaintext =
                                    try {
                                        withTimeoutOrNull(DECRYPT_TIMEOUT_MS) {
                                            deferred.await()
                                        } ?: throw DecryptTimeoutException()
                                    } finally {
                                        // On timeout or cancellation of the wait, the pending
                                        // decrypt is cancelled too; a completed one is left alone
                                        // so its result or exception stands.
                                        if (!deferred.isCompleted) deferred.cancel()
                                    }
                                // Wiped as soon as the decrypt has returned, before parsing, so
                                // the password is not held through the parse or the channel adds;
                                // the outer finally covers the paths that throw first.
                                password.fill('\u0000')
                                parseBroImportPlan(parseStreamBackupConfig(plaintext))
                            }
                        applyPlan(plan, addKick, addTwitch, addRumble)
                    }
                val result = outcome.getOrNull()
                // Cancellation is rethrown, never reported as an Error.
                outcome.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                val finalState: State =
                    if (result != null) {
                        State.Success(result.summary)
                    } else {
                        State.Error(
                            when (val t = outcome.exceptionOrNull()) {
                                is SettingsBackup.BadPasswordException -> "Wrong password, or the file is corrupted."
                                is SettingsBackup.BadFormatException -> t.message ?: "That file isn't a valid backup."
                                is SecurityException, is FileNotFoundException ->
                                    "This backup can no longer be opened. Open the file again to import it."
                                is ReadTimeoutException -> "Reading the backup file took too long. Try again."
                                is DecryptTimeoutException -> "Decrypting the backup file took too long. Try again."
                                else -> "Import failed."
                            },
                        )
                    }
                val failure = outcome.exceptionOrNull()
                // The staged uri is dropped or kept from the final state, the partial-failure flag
                // and the failure together; it is updated before the state so an observer of the
                // new state sees the matching uri.
                if (shouldClearPendingUri(finalState, result?.anyPhaseFailed, failure)) _pendingUri.value = null
                _state.value = finalState
            } finally {
                // Wipe the password on every exit (normal, throw, cancel).
                password.fill('\u0000')
            }
        }
    }

    /** Apply [plan]'s fields to prefs and add its channels; build a per-section summary. */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun applyPlan(
        plan: BroImportPlan,
        addKick: suspend (String) -> AddOutcome,
        addTwitch: suspend (String) -> AddOutcome,
        addRumble: suspend (String) -> AddOutcome,
    ): ImportResult {
        // A name that matches no ChatTextSize constant becomes null instead of failing the import;
        // it is then reported through chatTextSizeInvalid.
        val parsedChatTextSize = plan.chatTextSize?.let { runCatching { ChatTextSize.valueOf(it) }.getOrNull() }
        // True only when the file carried a size that did not parse; an absent size is not
        // invalid.
        val chatTextSizeInvalid = plan.chatTextSize != null && parsedChatTextSize == null
        // Chat fields + YouTube API key, applied in one call before the platform channels.
        var fieldsFailed = false
        // A failure here is recorded, not thrown, so audio sources and channels are still
        // attempted.
        runCatching {
            prefs.applyImportedChatFields(
                parsedChatTextSize,
                plan.chatTimestamps,
                plan.chatCascadeAnimation,
                plan.chatEmoteImages,
                plan.chatHideEmotes,
                plan.chatHideBots,
                plan.chatShowBadges,
                plan.chatThirdPartyEmotes,
                plan.chatTtsEnabled,
                plan.chatTtsSkipBots,
                plan.chatTtsSkipEmotes,
                plan.chatTtsAnnounceSender,
                plan.chatHideCommands,
                plan.chatTtsSkipCommands,
                plan.chatHideEmojis,
                plan.chatTtsSkipEmojis,
                plan.chatTtsVoiceName,
                plan.chatTtsRandomVoice,
                plan.youtubeApiKey,
            )
        }.onFailure { if (it is CancellationException) throw it else fieldsFailed = true }

        // Audio sources are upserted by id in one [mutate]; new ids count as added, known ones as updated.
        var audioAdded = 0
        var audioUpdated = 0
        var audioMutateThrew = false
        // An empty list skips the store write entirely.
        if (plan.audioSources.isNotEmpty()) {
            runCatching {
                audioStore.mutate { current ->
                    var acc = current
                    for (source in plan.audioSources) {
                        // Checked against the running list, so a repeated id in the file counts
                        // once as added and then as updated: two sources with the same new id give
                        // audioAdded 1, audioUpdated 1.
                        val existed = acc.any { it.id == source.id }
                        val merged = WebSourceCodec.upsertInto(acc, source)
                        // A null result means the source was not merged; it is not counted.
                        if (merged != null) {
                            acc = merged
                            if (existed) audioUpdated++ else audioAdded++
                        }
                    }
                    acc
                }
            }.onFailure { if (it is CancellationException) throw it else audioMutateThrew = true }
        }

        // Only a section the file actually carried is attempted.
        val outcomes = ArrayList<String>()
        var anyFailed = false

        // Each channel adder runs independently; one that throws adds no summary line but marks
        // the import failed, and the next adder still runs.
        plan.kickSlug?.let { slug ->
            runCatching { addKick(slug) }
                .onSuccess { k ->
                    outcomes += "Kick: ${if (k == AddOutcome.Added) "applied." else describe(k)}"
                    // Only an Error outcome counts as a failure; AtCap is reported in the summary
                    // but does not mark the import failed.
                    anyFailed = anyFailed or (k is AddOutcome.Error)
                }
                .onFailure { if (it is CancellationException) throw it else anyFailed = true }
        }
        plan.twitchChannel?.let { channel ->
            runCatching { addTwitch(channel) }
                .onSuccess { t ->
                    outcomes += "Twitch: ${if (t == AddOutcome.Added) "applied." else describe(t)}"
                    anyFailed = anyFailed or (t is AddOutcome.Error)
                }
                .onFailure { if (it is CancellationException) throw it else anyFailed = true }
        }
        plan.rumbleApiUrl?.let { apiUrl ->
            runCatching { addRumble(apiUrl) }
                .onSuccess { r ->
                    outcomes += "Rumble: ${if (r == AddOutcome.Added) "applied." else describe(r)}"
                    anyFailed = anyFailed or (r is AddOutcome.Error)
                }
                .onFailure { if (it is CancellationException) throw it else anyFailed = true }
        }

        // An invalid chat text size and sources the codec declined to merge appear in the summary
        // but never count toward this flag.
        val importFailed = fieldsFailed || audioMutateThrew || anyFailed
        return ImportResult(
            summary =
                buildImportSummary(
                    fieldsFailed,
                    outcomes,
                    anyFailed,
                    chatTextSizeInvalid,
                    plan.youtubeVideoUrlPresent,
                    plan.audioSources.size,
                    audioAdded,
                    audioUpdated,
                    audioMutateThrew,
                ),
            anyPhaseFailed = importFailed,
        )
    }

    private fun describe(outcome: AddOutcome): String =
        when (outcome) {
            AddOutcome.Added -> "added."
            AddOutcome.AtCap -> "skipped \u2014 you're already monitoring the maximum number of streams."
            is AddOutcome.Error -> outcome.message
        }

    fun clearResult() {
        _state.value = State.Idle
    }

    /** Records that the current result has been shown. */
    fun markResultSeen() {
        resultSeen = true
    }

    /** Drops the result back to Idle, but only once it has been marked seen. */
    fun clearIfAlreadySeen() {
        // Only a result already marked seen is dropped; an unseen one stays for the next observer.
        if (resultSeen) {
            clearResult()
        }
    }

    // Set once the current result has been shown; reset when a new import starts.
    private var resultSeen = false
}

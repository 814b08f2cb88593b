package com.meldenor.bro.settings

import com.meldenor.stream.core.settingsbackup.SettingsBackup
import java.io.FileNotFoundException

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

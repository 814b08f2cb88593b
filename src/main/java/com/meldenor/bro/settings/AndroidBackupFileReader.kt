package com.meldenor.bro.settings

import android.app.Application
import android.net.Uri
import com.meldenor.stream.core.settingsbackup.SettingsBackup
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads a picked backup file on BackupImportDispatcher's pool, bounded to 15 seconds and 4 MiB.
 */
class AndroidBackupFileReader(private val app: Application) : BackupFileReader {

    override suspend fun read(uri: Uri): ByteArray {
        // Hold the open stream outside the deferred so that if the caller abandons the read
        // (cancellation, or the timeout below fires), we can close the descriptor immediately
        // instead of waiting for the worker thread to finish its next blocking `read()` on a
        // provider that may never respond.
        val openedStream = AtomicReference<InputStream?>(null)
        val deferred = BackupImportDispatcher.scope.async {
            val stream = app.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException("Couldn't open the chosen file to read.")
            openedStream.set(stream)
            // Guards against the narrow window where the caller times out between openInputStream
            // returning and openedStream.set() becoming visible to the cleanup handler below.
            if (!isActive) stream.close()
            stream.use { readBounded(it) }
        }
        try {
            // A timeout makes withTimeoutOrNull return null, which is raised as
            // ReadTimeoutException rather than returning partial bytes.
            return withTimeoutOrNull(READ_TIMEOUT_MS) { deferred.await() }
                ?: throw ReadTimeoutException()
        } finally {
            // Runs on success, timeout and caller cancellation; a completed read already closed
            // its stream through use, so only an unfinished one is cancelled and force-closed.
            if (!deferred.isCompleted) {
                deferred.cancel()
                // Closing can throw; runCatching keeps that from replacing the result or the
                // exception already in flight.
                runCatching { openedStream.get()?.close() }
            }
        }
    }

    @Throws(SettingsBackup.BadFormatException::class, IOException::class)
    private fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        // Reads in 8 KiB pieces, so the limit is checked at least every 8192 bytes.
        val chunk = ByteArray(8192)
        var total = 0
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            total += n
            // Checked before writing, so no more than MAX_BACKUP_BYTES is ever buffered; a file of
            // exactly 4,194,304 bytes is accepted.
            if (total > MAX_BACKUP_BYTES) {
                throw SettingsBackup.BadFormatException(
                    "That file is too large to be a Dual IRL Stream backup.",
                )
            }
            out.write(chunk, 0, n)
        }
        return out.toByteArray()
    }

    private companion object {
        // Upper bound on a backup file's size; anything larger is rejected rather than read
        // fully into memory.
        const val MAX_BACKUP_BYTES = 4 * 1024 * 1024

        // Bounds a read from a slow or stalled provider: openInputStream can block indefinitely,
        // and read() can stall on a dead network file.
        const val READ_TIMEOUT_MS = 15_000L
    }
}

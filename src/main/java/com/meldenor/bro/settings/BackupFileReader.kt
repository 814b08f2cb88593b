package com.meldenor.bro.settings

import android.net.Uri

/**
 * Reads the contents of the picked backup file. [suspend] (not blocking) so a wedged provider
 * read can be abandoned by cancelling the caller's coroutine.
 */
interface BackupFileReader {
    /**
     * Suspends until the whole file has been read, or the caller abandons it.
     */
    suspend fun read(uri: Uri): ByteArray
}

package com.meldenor.bro.settings

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Backup-file I/O dispatcher.
 *
 * [AndroidBackupFileReader] reads on this small dedicated pool instead of the shared IO pool, so
 * a read that blocks indefinitely inside a content provider pins one of these threads rather than
 * one shared with unrelated I/O.
 */
internal object BackupImportDispatcher {
    /**
     * At most four reads run at once; a fifth waits for a free worker, even when the other four
     * are stuck.
     */
    private const val POOL_SIZE = 4

    // Fixed-size pool of named daemon worker threads, so a stuck read doesn't keep the process alive.
    val value: CoroutineDispatcher = Executors.newFixedThreadPool(POOL_SIZE) { runnable ->
        Thread(runnable, "backup-import-worker").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * Scope for the reader's background work, dispatched on [value]. [SupervisorJob] keeps one
     * read's failure/cancellation from touching another's task.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + value)
}

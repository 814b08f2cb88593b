package com.meldenor.bro.preview

import kotlinx.coroutines.flow.Flow

/**
 * The list returned by the transform replaces the whole roster, so leaving an entry out deletes
 * it.
 */
interface MonitoredStreamAccess {
    /** Current list of monitored streams. */
    val streams: Flow<List<MonitoredStream>>

    /**
     * Read-modify-write of the monitored-platforms list: callers must only
     * TRANSFORM the list handed to [transform] and return the new one.
     */
    suspend fun mutate(transform: (List<MonitoredStream>) -> List<MonitoredStream>)
}

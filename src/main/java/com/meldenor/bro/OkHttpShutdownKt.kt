package com.meldenor.bro

import okhttp3.OkHttpClient

/**
 * Evicts [OkHttpClient]'s connection pool and shuts down its dispatcher executor. The eviction
 * runs on that executor rather than on the calling thread.
 */
internal fun OkHttpClient.shutdownOffMainThread() {
    val pool = dispatcher.executorService
    pool.execute { connectionPool.evictAll() }
    // shutdown still runs the queued eviction before the executor stops.
    pool.shutdown()
}

package com.meldenor.bro.preview

import com.meldenor.stream.core.chatclient.SingleFlight
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class YouTubeVideoInfoClient(client: OkHttpClient) {
	private companion object {
		private const val MAX_CACHED_CONFIGS = 16

		private const val MAX_RESPONSE_BYTES = 256 * 1024L
	}

	private val http = client.newBuilder()
		.callTimeout(15, TimeUnit.SECONDS)
		.build()

	private val singleFlight = SingleFlight<String, String>()

	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

	/**
	 * Access order plus removeEldestEntry keeps at most 16 recently used bodies; the lock covers
	 * concurrent IO threads.
	 */
	private val lastFetched: MutableMap<String, Pair<String, Long>> =
		Collections.synchronizedMap(object : LinkedHashMap<String, Pair<String, Long>>(
			MAX_CACHED_CONFIGS,
			0.75f,
			true,
		) {
			override fun removeEldestEntry(
				eldest: MutableMap.MutableEntry<String, Pair<String, Long>>,
			): Boolean = size > MAX_CACHED_CONFIGS
		})

	// Body of the `videos.list` response for one video, or null.
	// A positive `maxAgeMs` lets a cached body that young be reused;
	// the cache is keyed by `(key, videoId)`. Concurrent fetches for
	// the same pair share one request.
	suspend fun fetchBody(
		key: String,
		videoId: String,
		maxAgeMs: Long = 0L,
	): String? {
		val config = "$key|$videoId"
		cachedBody(config, maxAgeMs)?.let {
			return it
		}
		// The client's own scope lets a shared fetch finish for other waiters even if this caller
		// is cancelled.
		return scope.async {
			singleFlight.resolve(config, null) {
				// Check the cache again now that we hold the
				// per-key slot — a concurrent caller may have
				// just published a body for the freshness
				// window we accepted.
				cachedBody(config, maxAgeMs)?.also {
					return@resolve it
				}
				fetchOnce(videosUrl(videoId, key))?.also {
					// Failed or oversized fetches return null and leave the cache untouched.
					lastFetched[config] = it to System.nanoTime()
				}
			}
		}.await()
	}

	private fun cachedBody(
		config: String,
		maxAgeMs: Long,
	): String? {
		// A zero or negative window skips cache reads, but fresh bodies are still stored.
		if (maxAgeMs <= 0) return null
		val (body, ts) = lastFetched[config] ?: return null
		// nanoTime is monotonic, so wall-clock changes cannot skew ages; maxAgeMs 5000 allows
		// 5,000,000,000 ns.
		val age = System.nanoTime() - ts
		return if (age <= TimeUnit.MILLISECONDS.toNanos(maxAgeMs)) body else null
	}

	// Bodies larger than MAX_RESPONSE_BYTES and any failure yield null.
	private suspend fun fetchOnce(url: String): String? =
		withContext(Dispatchers.IO) {
			runCatching {
				val req =
					Request.Builder()
						.url(url)
						.header("Accept", "application/json")
						.build()
				// Peeking one byte past the limit separates an oversized body from one exactly at
				// the limit, without buffering more.
				http.newCall(req).execute().use { resp ->
					val bytes = resp.peekBody(MAX_RESPONSE_BYTES + 1).bytes()
					if (bytes.size > MAX_RESPONSE_BYTES) return@runCatching null
					String(bytes, Charsets.UTF_8)
				}
			}.getOrNull()
		}

	private fun videosUrl(
		videoId: String,
		key: String,
	): String {
		return "https://www.googleapis.com/youtube/v3/videos".toHttpUrl()
			.newBuilder()
			.addQueryParameter("part", "snippet,liveStreamingDetails")
			.addQueryParameter("id", videoId)
			.addQueryParameter("key", key)
			.build()
			.toString()
	}
}

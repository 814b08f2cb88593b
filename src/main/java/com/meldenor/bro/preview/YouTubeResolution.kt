/*
 * Closed set of lookup outcomes: a live video with optional stats, offline, or failed with a
 * reason.
 */
package com.meldenor.bro.preview

sealed interface YouTubeResolution {
	data class Live(
		val videoId: String,
		val viewerCount: Int? = null,
		val startEpochMs: Long? = null,
	) : YouTubeResolution

	data object Offline : YouTubeResolution
	data class Failed(val reason: String) : YouTubeResolution
}

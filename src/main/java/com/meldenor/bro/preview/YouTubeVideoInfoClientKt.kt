@file:JvmName("YouTubeVideoInfoClientKt")

package com.meldenor.bro.preview

// Cache window, in milliseconds, for coalescing
// `YouTubeVideoInfoClient` fetches.
const val YOUTUBE_INFO_CACHE_COALESCE_WINDOW_MS = 5_000L

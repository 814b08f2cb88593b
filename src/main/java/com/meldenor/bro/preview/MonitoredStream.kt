package com.meldenor.bro.preview

/**
 * Not validated here; the codec's decode drops rows with neither a url nor a non-CUSTOM channel.
 */
data class MonitoredStream(
    /** Stable identity for List keys. */
    val id: String,
    /** The embed iframe URL; may be empty for channel-backed entries. */
    val url: String,
    val label: String,
    /** Catalog anchor. CUSTOM for off-roster entries. */
    val platform: MonitoredPlatform = MonitoredPlatform.CUSTOM,
    /** Platform-native channel key; empty when none is known. */
    val channel: String = "",
)

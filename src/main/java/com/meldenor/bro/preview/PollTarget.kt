package com.meldenor.bro.preview

/** One stream the live check polls. */
data class PollTarget(val id: String, val platform: MonitoredPlatform, val channel: String)

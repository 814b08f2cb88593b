package com.meldenor.stream.core.websource

import java.net.URI

/** A web page hosted in the background, such as an alert or audio page. */
data class WebSource(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean,
    val mode: WebSourceMode,
)

enum class WebSourceMode { AUDIO_ONLY }

/** Only https URLs with a host are allowed. */
fun isAllowedWebSourceUrl(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
}

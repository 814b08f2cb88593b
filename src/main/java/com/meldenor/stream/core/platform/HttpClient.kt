package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus

/** GET transport the caller hands in; null when no response arrived. */
interface HttpClient {
    suspend fun get(url: String, headers: Map<String, String>): HttpResponse?
}

/** A response's status [code] and text [body]. */
data class HttpResponse(val code: Int, val body: String?) {
    val isSuccessful: Boolean get() = code in 200..299
}

/** Outcome of [fetchHelixStreamStatus]; [Ok.status] is null when the body didn't parse. */
sealed interface HelixStreamResult {
    data class Ok(val status: ChannelStatus?) : HelixStreamResult
    data object Unauthorized : HelixStreamResult
    data object TransportError : HelixStreamResult
}

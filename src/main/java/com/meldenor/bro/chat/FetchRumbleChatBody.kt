/*
 * Fetches a Rumble chat API body on the IO dispatcher with a one-shot OkHttp call. A non-success
 * HTTP code becomes a failure kind, while an oversized body or any thrown exception becomes
 * UNKNOWN; otherwise the body comes back as UTF-8 text.
 */
package com.meldenor.bro.chat

import com.meldenor.bro.chat.BroChatEngine.Companion.MAX_RUMBLE_CHAT_BYTES
import com.meldenor.bro.chat.BroChatEngine.RumbleChatFetch
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.rumbleFailureKindForHttpCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import kotlin.text.Charsets

internal suspend fun BroChatEngine.fetchRumbleChatBody(apiUrl: String): RumbleChatFetch =
    withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(apiUrl)
                .header("Accept", "application/json")
                .build()
            // use closes the response on every path, including the early returns that leave the
            // withContext block.
            oneShotHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext RumbleChatFetch.Failure(
                        rumbleFailureKindForHttpCode(response.code),
                    )
                }
                // Bodies over 2 MiB are rejected; peek one byte past the cap to detect them.
                val bytes = response.peekBody(MAX_RUMBLE_CHAT_BYTES + 1).bytes()
                // Reading MAX_RUMBLE_CHAT_BYTES + 1 bytes means the body is over the cap.
                if (bytes.size > MAX_RUMBLE_CHAT_BYTES) {
                    return@withContext RumbleChatFetch.Failure(RumbleFailureKind.UNKNOWN)
                }
                // Decodes as UTF-8 whatever charset the response declares.
                RumbleChatFetch.Success(String(bytes, Charsets.UTF_8))
            }
        }.getOrElse {
            // Exceptions from building the request, such as a malformed URL, also end up here.
            RumbleChatFetch.Failure(RumbleFailureKind.UNKNOWN)
        }
    }

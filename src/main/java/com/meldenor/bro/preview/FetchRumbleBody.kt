/*
 * Fetches a Rumble API URL and maps the outcome to a RumbleFetch: body text for a 2xx response, a
 * status-code failure kind otherwise, UNKNOWN on exceptions.
 */
package com.meldenor.bro.preview

import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.rumbleFailureKindForHttpCode
import okhttp3.Request

// Issues the HTTP request and chooses success/HTTP-error/exception outcome.
internal suspend fun MultiPreviewViewModel.fetchRumbleBody(
    apiUrl: String,
): MultiPreviewViewModel.RumbleFetch {
    // runCatching turns any exception from building or executing the request into null, which
    // becomes the UNKNOWN failure.
    return runCatching {
        httpClient.newCall(
            Request.Builder()
                .url(apiUrl)
                .build()
        ).execute().use { resp ->
            if (resp.isSuccessful) {
                // peekBody reads at most 2 MiB (2,097,152 bytes), so a longer body is cut to that
                // prefix.
                MultiPreviewViewModel.RumbleFetch.Success(resp.peekBody(2L * 1024 * 1024).string())
            } else {
                MultiPreviewViewModel.RumbleFetch.Failure(rumbleFailureKindForHttpCode(resp.code))
            }
        }
    }.getOrNull() ?: MultiPreviewViewModel.RumbleFetch.Failure(RumbleFailureKind.UNKNOWN)
}

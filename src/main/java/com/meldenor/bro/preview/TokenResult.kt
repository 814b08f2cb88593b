package com.meldenor.bro.preview

/**
 * Outcome of one playback access token fetch:
 *   [Ok]             — a usable token.
 *   [NoToken]        — no token was returned.
 *   [TransientError] — the request failed; carries no liveness signal.
 */
sealed interface TokenResult {
    /** A usable playback token. */
    data class Ok(val token: TwitchAccessToken) : TokenResult

    /** No token was returned. */
    data object NoToken : TokenResult

    /** The request failed — no liveness signal. */
    data object TransientError : TokenResult
}

package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Fallback refresh lead used when the token's issue time isn't known (see [shouldRefresh]).
 */
private const val DEFAULT_REFRESH_LEAD_MS = 300_000L

private const val REFRESH_LEAD_FRACTION = 0.10
private const val MIN_REFRESH_LEAD_MS = 60_000L

/**
 * True when a token expiring at [expiryMs] should be refreshed at wall-clock time [nowMs]. The refresh
 * lead is a fraction of the measured lifetime (10 % of [issuedAtMs] → [expiryMs], floored at 1 min).
 * An [issuedAtMs] of 0 means unknown and falls back to the fixed [DEFAULT_REFRESH_LEAD_MS]. Pure
 * function of its inputs so it's unit-testable.
 */
internal fun shouldRefresh(expiryMs: Long, nowMs: Long, issuedAtMs: Long = 0L): Boolean {
    // An already expired token is always refreshed, whatever the lead.
    if (nowMs >= expiryMs) return true
    // Any issuedAtMs of 0 or below counts as unknown.
    val lifetimeMs = if (issuedAtMs > 0L) (expiryMs - issuedAtMs).toDouble() else 0.0
    // For a 4 h lifetime (14_400_000 ms) the lead is 1_440_000 ms, 24 min. A 5 min lifetime would
    // give 30 s, which is raised to the 60 s floor.
    val leadMs = if (issuedAtMs > 0L) {
        (lifetimeMs * REFRESH_LEAD_FRACTION).toLong().coerceAtLeast(MIN_REFRESH_LEAD_MS)
    } else {
        DEFAULT_REFRESH_LEAD_MS
    }
    return nowMs >= expiryMs - leadMs
}

/**
 * Twitch application `client_id` used for the device-flow sign-in and Helix requests.
 */
internal const val TWITCH_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID"

/** Defaults used when a device-code response omits the poll interval or lifetime. */
private const val DEFAULT_POLL_INTERVAL_SEC = 5
/**
 * 30 × 60 = 1800 s.
 */
private const val DEFAULT_DEVICE_EXPIRES_SEC = 30 * 60

/**
 * Parses Twitch's `POST /device` JSON response into a [DeviceCodeResponse], or null when the body
 * isn't a usable code payload (malformed JSON, an error body, or missing `device_code` /
 * `user_code` / verification URI). Kept pure (string in, value out) so the wire shape is
 * unit-testable without a network client.
 */
internal fun parseDeviceCodeResponse(body: String): DeviceCodeResponse? = runCatching {
    val json = JSONObject(body)
    val deviceCode = json.optString("device_code")
    if (deviceCode.isBlank()) return@runCatching null
    val userCode = json.optString("user_code")
    if (userCode.isBlank()) return@runCatching null
    // Prefer the complete URI (code pre-filled) when one is provided.
    val complete = json.optString("verification_uri_complete")
    val verificationUri = complete.ifBlank { json.optString("verification_uri") }
    if (verificationUri.isBlank()) return@runCatching null
    // optInt uses the default when the key is missing or not numeric. The floor of 1 keeps polling
    // from ever using a zero or negative interval.
    DeviceCodeResponse(
        deviceCode = deviceCode,
        userCode = userCode,
        verificationUri = verificationUri,
        intervalSec = json.optInt("interval", DEFAULT_POLL_INTERVAL_SEC).coerceAtLeast(1),
        expiresInSec = json.optInt("expires_in", DEFAULT_DEVICE_EXPIRES_SEC).coerceAtLeast(1),
    )
}.getOrNull()

/**
 * Interprets one `/oauth2/token` poll response. Kept pure (status + body in, outcome out) so the
 * `AuthorizationPending` / `SlowDown` / `Success` / `Failure` matrix is unit-testable without a
 * real clock or network client. [nowMs] stamps [TwitchTokens.expiryMs] from the granted
 * `expires_in`. An HTTP 429 counts as slow-down; anything unrecognised falls through to a
 * [TokenGrantResult.Failure] so the UI shows *why* sign-in aborted.
 */
internal fun parseTokenResponse(
    httpSuccessful: Boolean,
    httpCode: Int,
    body: String,
    nowMs: Long,
): TokenGrantResult {
    val json = runCatching { JSONObject(body) }.getOrNull()
    // A 2xx body that isn't JSON skips this block and is matched below with an empty error text.
    if (httpSuccessful && json != null) {
        val access = json.optString("access_token").takeIf { it.isNotBlank() }
        val refresh = json.optString("refresh_token").takeIf { it.isNotBlank() }
        // A missing expires_in reads 0, which the > 0 check rejects.
        val expiresInSec = json.optLong("expires_in", 0L)
        return if (access != null && refresh != null && expiresInSec > 0L) {
            // For example, expires_in 14_400 gives expiryMs = nowMs + 14_400_000.
            TokenGrantResult.Success(
                TwitchTokens(
                    accessToken = access,
                    refreshToken = refresh,
                    expiryMs = nowMs + expiresInSec * 1000L,
                ),
            )
        } else {
            TokenGrantResult.Failure("Malformed token response", retryable = true)
        }
    }
    // The outcome is read from the `message` field, falling back to `error`.
    val error = (json?.optString("message").orEmpty().ifBlank { json?.optString("error").orEmpty() })
        .lowercase()
    // The order matters. A 429 whose body says pending is AuthorizationPending, and "expired" is
    // matched before "denied".
    return when {
        error.contains("authorization_pending") || error.contains("authorization pending") ->
            TokenGrantResult.AuthorizationPending
        error.contains("slow_down") || error.contains("slow down") || httpCode == 429 ->
            TokenGrantResult.SlowDown
        error.contains("expired") ->
            TokenGrantResult.Failure("Code expired — reconnect to try again")
        error.contains("denied") || error.contains("access_denied") ->
            TokenGrantResult.Failure("Authorization denied")
        else -> {
            // The lowercased error text becomes the shown detail, and a blank one gets a generic
            // message with the HTTP code.
            val detail = error.ifBlank { "Sign-in failed (HTTP $httpCode)" }
            // A 5xx is transient server trouble, so it is marked retryable.
            TokenGrantResult.Failure(detail, retryable = httpCode in 500..599)
        }
    }
}

/**
 * Interprets a Helix `GET /streams` response body into a [ChannelStatus], or null when the payload
 * doesn't parse or has no `data` array. Empty `data` → [ChannelStatus.Offline]; a stream →
 * [ChannelStatus.Live] with [ChannelStatus.Live.startedAtMs] parsed from `started_at` plus the
 * `viewer_count`, which is null only when the field is absent.
 */
internal fun parseHelixStreamStatus(body: String): ChannelStatus? = runCatching {
    val data = JSONObject(body).optJSONArray("data") ?: return@runCatching null
    if (data.length() == 0) return@runCatching ChannelStatus.Offline
    // A first element that isn't an object is read as Offline.
    val stream = data.optJSONObject(0) ?: return@runCatching ChannelStatus.Offline
    val startedAtMs = parseChannelStartMs(stream.optString("started_at").takeIf { it.isNotBlank() })
    // viewer_count is null both when the key is absent and when it holds JSON null.
    if (stream.has("viewer_count") && !stream.isNull("viewer_count")) {
        ChannelStatus.Live(viewers = stream.optInt("viewer_count", 0), startedAtMs = startedAtMs)
    } else {
        ChannelStatus.Live(viewers = null, startedAtMs = startedAtMs)
    }
}.getOrNull()

package com.meldenor.stream.core.platform

/** OAuth tokens; [expiryMs] is the wall-clock epoch ms the access token expires. */
data class TwitchTokens(val accessToken: String, val refreshToken: String, val expiryMs: Long)

/** A device-flow code: the user enters [userCode] at [verificationUri]. */
data class DeviceCodeResponse(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val intervalSec: Int,
    val expiresInSec: Int,
)

/** One device-flow token poll (see [parseTokenResponse]). */
sealed interface TokenGrantResult {
    data class Success(val tokens: TwitchTokens) : TokenGrantResult
    data class Failure(val message: String, val retryable: Boolean = false) : TokenGrantResult
    data object AuthorizationPending : TokenGrantResult
    data object SlowDown : TokenGrantResult
}

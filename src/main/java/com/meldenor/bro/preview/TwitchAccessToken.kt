package com.meldenor.bro.preview

/** Playback access token: the token value and its signature. */
data class TwitchAccessToken(
    val value: String,
    val signature: String,
)

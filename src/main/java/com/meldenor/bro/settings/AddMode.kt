package com.meldenor.bro.settings

/**
 * File-private, so no code outside AddMode.kt can reference these values.
 */
private enum class AddMode { KICK, TWITCH, YOUTUBE, RUMBLE, CUSTOM }

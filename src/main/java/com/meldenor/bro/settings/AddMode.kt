package com.meldenor.bro.settings

/** The kinds of stream the add dialog can add. */
internal enum class AddMode { KICK, TWITCH, YOUTUBE, RUMBLE, CUSTOM }

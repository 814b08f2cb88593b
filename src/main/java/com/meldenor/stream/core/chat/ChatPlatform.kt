package com.meldenor.stream.core.chat

/** Chat source platform; [badge] is the short text shown in place of its logo. */
enum class ChatPlatform(val badge: String) {
    KICK("K"),
    TWITCH("T"),
    YOUTUBE("YT"),
    RUMBLE("R"),
}

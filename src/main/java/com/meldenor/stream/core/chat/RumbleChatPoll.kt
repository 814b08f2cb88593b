package com.meldenor.stream.core.chat

/** Status after one Rumble chat poll and the running failure streak. */
data class RumbleChatPoll(val status: ChatStatus, val failureStreak: Int)

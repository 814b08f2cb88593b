package com.meldenor.bro.chat

import kotlinx.coroutines.awaitCancellation

/**
 * Keeps [BroChatEngine.messagesBySource] collected while [enabled], otherwise just waits. Either way it only ends when the caller's
 * scope is cancelled.
 */
internal suspend inline fun BroChatEngine.watchMessages(enabled: Boolean) {
    // awaitCancellation never returns normally, so the collect below runs only when enabled.
    if (!enabled) awaitCancellation()
    messagesBySource.collect(DiscardMessages)
}

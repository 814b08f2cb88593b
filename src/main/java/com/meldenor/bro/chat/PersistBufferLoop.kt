/*
 * Runs periodic persistence of the per-source chat buffer by delegating to
 * persistBufferPeriodically.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun BroChatEngine.persistBufferLoop(
    perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
) {
    persistBufferPeriodically(perSource)
}

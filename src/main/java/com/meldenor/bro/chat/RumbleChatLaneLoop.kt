/*
 * Runs the Rumble chat lane on the shared per-source flow, passing along only the snapshot's
 * Rumble URL fingerprint.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun BroChatEngine.rumbleChatLaneLoop(
    snapshot: ChatBufferSnapshot,
    perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
) {
    runRumbleChatLane(perSource, snapshot.rumbleUrlFingerprint)
}

/*
 * Wraps pollYouTubeVideoIds as the engine's YouTube video-id polling loop.
 */
package com.meldenor.bro.chat

internal suspend fun BroChatEngine.pollYouTubeVideoIdsLoop() {
    pollYouTubeVideoIds()
}

package com.meldenor.stream.core.chatclient

import android.util.Log
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import java.util.concurrent.CancellationException
import okhttp3.Request
import org.json.JSONObject

/**
 * Replay the channel's recent chat so the panel isn't blank at connect.
 * Never throws — a history failure just leaves the panel empty until live
 * traffic lands.
 */
internal suspend fun KickChatConnector.fetchRecentHistory(
    channelId: String,
    subscriberBadgeTiers: List<SubscriberBadgeTier>,
): List<ChatMessage> = try {
    // No call to restClient escapes this try, so the caller always gets a list.
    val request = Request.Builder()
        .url("https://web.kick.com/api/v1/chat/$channelId/history")
        .header(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
        )
        .header("Accept", "application/json")
        .build()
    // HTTP failure (not throw) is only a missed backfill — the panel fills on
    // live.
    restClient.newCall(request).await().use { response ->
        if (!response.isSuccessful) {
            Log.w("KickChatConnector", "kick history: HTTP ${response.code} for channel $channelId (no backfill)")
            emptyList()
        } else {
            // A null body means no backfill, the same as an HTTP failure.
            val body = response.peekBoundedBody("kick history for channel $channelId") ?: return@use emptyList()
            parseKickHistory(body) { json -> parseMessage(json, subscriberBadgeTiers) }
        }
    }
} catch (e: CancellationException) {
    // Cancellation must propagate; the Throwable catch below would otherwise swallow it and keep a
    // cancelled coroutine running.
    throw e
} catch (_: Throwable) {
    // Network and parse errors end here, keeping the never-throws contract.
    emptyList()
}

/**
 * The messages of a Kick history body (its `data.messages` array), each read by [parse]; none
 * when the body has no such array. A body that isn't a JSON object throws.
 */
internal fun parseKickHistory(body: String, parse: (JSONObject) -> ChatMessage): List<ChatMessage> {
    val messages = JSONObject(body).optJSONObject("data")?.optJSONArray("messages") ?: return emptyList()
    return (0 until messages.length()).mapNotNull { i -> messages.optJSONObject(i)?.let(parse) }
}

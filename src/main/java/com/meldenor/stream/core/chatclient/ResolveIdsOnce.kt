package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.parseSubscriberBadgeTiers
import com.meldenor.stream.core.chatclient.KickChatConnector.KickIds
import com.meldenor.stream.core.chatclient.KickChatConnector.ResolveOutcome
import java.util.concurrent.CancellationException
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolve a slug to Kick ids once (no freshness logic), caching a success. The
 * outcome tells whether a failure is transient or a real not-found.
 * peekBoundedBody enforces the byte cap on the body.
 */
internal suspend fun KickChatConnector.resolveIdsOnce(slug: String): KickChatConnector.ResolveOutcome {
    val outcome = try {
        val request = Request.Builder()
            .url("https://kick.com/api/v2/channels/$slug")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
            )
            .header("Accept", "application/json")
            .build()
        restClient.newCall(request).await().use { resp ->
            when {
                // This is checked before isSuccessful, so only a 404 counts as not-found. A 500 or
                // 429 stays transient.
                resp.code == 404 -> ResolveOutcome.NotFound
                !resp.isSuccessful -> ResolveOutcome.Transient
                else -> {
                    val body = resp.peekBoundedBody("kick channel resolve for $slug")
                        ?: return@use ResolveOutcome.Transient
                    // A body that isn't a JSON object throws here and becomes Transient below.
                    val root = JSONObject(body)
                    // Subscriber-badge tiers come from the same channel body.
                    val badgeTiers = parseSubscriberBadgeTiers(root)
                    // A missing chatroom or a missing id both become -1, so one check covers both.
                    val chatroomId = root.optJSONObject("chatroom")?.optLong("id", -1L) ?: -1L
                    // Zero is rejected along with negatives.
                    if (chatroomId <= 0L) {
                        // A 2xx body without chatroom.id is treated as
                        // transient rather than not-found.
                        ResolveOutcome.Transient
                    } else {
                        // Prefer the top-level id, then chatroom.channel_id;
                        // fall back to the chatroom id when neither is known.
                        val chatroomChannelId = root.optJSONObject("chatroom")
                            ?.optLong("channel_id", -1L)
                            ?.takeIf { it > 0L }
                        val idSourceChannelId = root.optLong("id", -1L).takeIf { it > 0L }
                        // With no top-level id and chatroom.channel_id 77, channelId is 77. With
                        // neither present it is chatroomId, and channelIdConfirmed is false.
                        val channelId = idSourceChannelId ?: chatroomChannelId ?: chatroomId
                        ResolveOutcome.Success(
                            KickIds(
                                chatroomId = chatroomId,
                                channelId = channelId,
                                channelIdConfirmed = idSourceChannelId != null || chatroomChannelId != null,
                                kickUserId = root.optLong("user_id", -1L).takeIf { it > 0L },
                                subscriberBadgeTiers = badgeTiers,
                            ),
                        )
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so it never reaches cacheIfSuccess.
        throw e
    } catch (_: Throwable) {
        // A malformed body lands here as Transient, so it never grows the not-found streak.
        ResolveOutcome.Transient // offline / DNS / parse error
    }
    // This is reached for every outcome, including failures caught above.
    cacheIfSuccess(slug, outcome)
    return outcome
}

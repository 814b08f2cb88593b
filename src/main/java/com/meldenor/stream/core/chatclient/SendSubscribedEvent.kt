package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.SubscriberBadgeTier
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

/**
 * Emit the Subscribed event for the resolved ids. A concurrent tier refresh
 * is joined first so the announced tiers include its result.
 */
internal suspend fun sendSubscribedEvent(
    tierRefreshJob: Job?,
    scope: ProducerScope<ChatConnectionEvent>,
    ids: KickChatConnector.KickIds,
    liveTiers: AtomicReference<List<SubscriberBadgeTier>>,
) {
    // A null job means no refresh is pending. Otherwise, reading liveTiers before the join could
    // announce the tiers from before the refresh.
    tierRefreshJob?.join()
    scope.sendOrLog(
        "KickChatConnector",
        ChatConnectionEvent.Subscribed(ids.channelId.toString(), liveTiers.get()),
    )
}

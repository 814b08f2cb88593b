package com.meldenor.stream.core.chatclient

/**
 * Resolve a slug once and track consecutive not-found results per slug: a
 * success clears the streak, a NotFound bumps it, a transient failure leaves
 * it untouched.
 */
internal suspend fun KickChatConnector.freshnessResolve(slug: String): KickChatConnector.ResolveOutcome {
    val outcome = resolveIdsOnce(slug)
    when (outcome) {
        is KickChatConnector.ResolveOutcome.Success -> notFoundStreak.remove(slug)
        // The first NotFound stores 1 and later ones add 1, so a third consecutive NotFound gives
        // 3.
        KickChatConnector.ResolveOutcome.NotFound -> notFoundStreak.merge(slug, 1) { a, b -> a + b }
        // A flaky network neither resets nor grows the streak.
        KickChatConnector.ResolveOutcome.Transient -> Unit
    }
    return outcome
}

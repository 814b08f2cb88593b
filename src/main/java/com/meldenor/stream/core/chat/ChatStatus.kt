package com.meldenor.stream.core.chat

/**
 * Connection state of a chat feed.
 */
sealed interface ChatStatus {
    data object Connecting : ChatStatus
    data object Connected : ChatStatus

    /**
     * Poll logic numbers attempts from 1, counted either from the decay crossing or from the first
     * failure.
     */
    data class Reconnecting(val attempt: Int) : ChatStatus

    /**
     * Non-recoverable from here. [credentialIssue] tunes the prompt toward a
     * credential problem.
     */
    data class Unavailable(val credentialIssue: Boolean) : ChatStatus

    /**
     * No channel resolved for this platform.
     */
    data object NotFound : ChatStatus

    data object Disabled : ChatStatus
}

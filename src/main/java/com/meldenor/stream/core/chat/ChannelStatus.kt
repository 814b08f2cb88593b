package com.meldenor.stream.core.chat

/** Live channel info for the status row. */
sealed interface ChannelStatus {

    /** A live stream. [viewers] may be null when the source can't report it. */
    data class Live(
        val viewers: Int?,
        /** Epoch millis the stream went live; null when unknown. */
        val startedAtMs: Long? = null,
        /** Like/dislike totals, whichever the platform reports. Null when the
         *  source didn't report a count. */
        val likes: Int? = null,
        val dislikes: Int? = null,
        /** Follower count where the source reports one; null otherwise. */
        val followers: Int? = null,
        /** Subscriber count where the source reports one; null otherwise. */
        val subscribers: Int? = null,
    ) : ChannelStatus

    /**
     * A definite not-live answer, unlike Unknown, where the source couldn't tell within the
     * timeout.
     */
    data object Offline : ChannelStatus

    /** Couldn't tell within the timeout — leave the row hidden rather than
     *  guessing. */
    data object Unknown : ChannelStatus
}

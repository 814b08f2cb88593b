package com.meldenor.bro.preview

/** Outcome of classifying a channel name on Twitch via the GraphQL user query. */
sealed interface TwitchChannelState {
    /**
     * The viewer count and start time may each be null when Twitch omits them or they don't parse.
     */
    data class Live(val meta: TwitchStreamMetadata) : TwitchChannelState

    /** Channel definitively exists but is not live. */
    data object Offline : TwitchChannelState

    /** Channel name is definitively not registered on Twitch. */
    data object NotFound : TwitchChannelState

    /** Response was malformed, partial, or error-carrying — cannot classify conclusively. */
    data object Indeterminate : TwitchChannelState
}

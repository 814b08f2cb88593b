/*
 * Reads the channel name and live status, each possibly null, from a successful Rumble fetch body.
 */
package com.meldenor.bro.preview

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.parseRumbleChannelName
import com.meldenor.stream.core.platform.parseRumbleStatus

internal fun parseRumbleNameAndStatus(fetch: MultiPreviewViewModel.RumbleFetch): Pair<String?, ChannelStatus?> {
    // Casting a Failure throws, so callers must pass only Success.
    val success = fetch as MultiPreviewViewModel.RumbleFetch.Success
    return parseRumbleChannelName(success.body) to parseRumbleStatus(success.body)
}

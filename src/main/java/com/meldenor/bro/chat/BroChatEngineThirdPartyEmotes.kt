package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ThirdPartyEmote
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Forwards every emote map emitted by [perKey] into the producer's channel.
 */
internal suspend fun collectThirdPartyEmotes(
    perKey: MutableStateFlow<Map<String, Map<String, ThirdPartyEmote>>>,
    producerScope: ProducerScope<Map<String, Map<String, ThirdPartyEmote>>>,
) {
    // StateFlow collection never completes by itself, so this suspends until cancelled.
    perKey.collect { producerScope.send(it) }
}

/*
 * Renders one lazy-list row per chat message index, passing the display settings captured at
 * construction on to ChatRow. Rows get the entrance animation only when cascade animation is on,
 * the message is not a divider, and its composite key is in newlyArrivedKeys.
 */
package com.meldenor.bro.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.meldenor.stream.core.chat.ChatMessage

/** Item content for the chat message list: one [ChatRow] per message. */
internal class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val scale: Float,
    private val showTimestamps: Boolean,
    private val hideEmotes: Boolean,
    private val hideEmojis: Boolean,
    private val emoteImages: Boolean,
    private val showBadges: Boolean,
    private val cascadeAnimation: Boolean,
    private val newlyArrivedKeys: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item scope is needed because animateItem is an extension on LazyItemScope.
        with(scope) {
            // An index outside items throws.
            val msg = items[index]
            // Joins the divider flag, platform and id, for example "false:<platform>:42". Keys in
            // newlyArrivedKeys must be built the same way, or no row will animate.
            val chatRowKey = "${msg.isDivider}:${msg.platform}:${msg.id}"
            ChatRow(
                msg = msg,
                scale = scale,
                showTimestamps = showTimestamps,
                hideEmotes = hideEmotes,
                hideEmojis = hideEmojis,
                emoteImages = emoteImages,
                showBadges = showBadges,
                modifier = if (cascadeAnimation) Modifier.animateItem() else Modifier,
                animateEntrance = cascadeAnimation &&
                    !msg.isDivider &&
                    chatRowKey in newlyArrivedKeys,
            )
        }
    }
}

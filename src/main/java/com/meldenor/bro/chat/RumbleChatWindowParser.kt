package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.RumbleChatWindow
import com.meldenor.stream.core.chat.parseRumbleChatWindow
import kotlinx.coroutines.CoroutineScope

/** Parses [body] into a [RumbleChatWindow] using the parser's default options. */
private class RumbleChatWindowParser(private val body: String) : (CoroutineScope) -> RumbleChatWindow {
    /**
     * Only the body is passed to the parser; the scope argument goes unused.
     */
    override fun invoke(scope: CoroutineScope): RumbleChatWindow = parseRumbleChatWindow(body)
}

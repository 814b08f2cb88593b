/*
 * Adapts a per-item key lambda to take a list index instead.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

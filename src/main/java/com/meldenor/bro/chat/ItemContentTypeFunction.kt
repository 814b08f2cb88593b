/*
 * Adapts a per-item content-type lambda into a function of the list index by looking up
 * items[index].
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

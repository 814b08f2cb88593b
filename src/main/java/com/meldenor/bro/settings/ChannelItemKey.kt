package com.meldenor.bro.settings

/** Maps an item index to the key the caller gives for that item. */
class ChannelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any =
        key.invoke(items[index])
}

package com.meldenor.bro.settings

/** Maps an item index to the content type the caller gives for that item. */
class LicenseItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}

package com.meldenor.bro.settings

/** Default content type for the channel list: no item has one. */
object ChannelItemNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument; returns null for every item, including null ones.
     */
    override fun invoke(item: Any?): Nothing? = null
}

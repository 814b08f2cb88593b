package com.meldenor.bro.chat

/**
 * Returns null for every item.
 */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one null result.
     */
    override fun invoke(any: Any?): Any? = null
}

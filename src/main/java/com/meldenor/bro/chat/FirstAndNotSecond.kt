package com.meldenor.bro.chat

/**
 * True when [first] is set and [second] is not.
 */
internal suspend inline fun firstAndNotSecond(
    first: Boolean,
    second: Boolean,
): Boolean = first && !second

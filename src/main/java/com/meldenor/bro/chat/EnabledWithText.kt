package com.meldenor.bro.chat

/**
 * True only when [enabled] is set and [text] is not blank.
 */
internal suspend inline fun enabledWithText(enabled: Boolean, text: String): Boolean = enabled && text.isNotBlank()

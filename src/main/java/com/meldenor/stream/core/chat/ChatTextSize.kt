package com.meldenor.stream.core.chat

/** Chat text-size choices, each with a display label and a scale factor. */
enum class ChatTextSize(val label: String, val scale: Float) {
    SMALL("Small", 0.85f),
    /**
     * Scales rise in declaration order, with MEDIUM at 1.0.
     */
    MEDIUM("Medium", 1.0f),
    LARGE("Large", 1.25f),
    EXTRA_LARGE("Extra large", 1.5f),
}

package com.meldenor.bro.chat

/** Collapses the body to empty unless the flag is set. */
private class RumbleBodyIfFlagged {
    /**
     * Only a true flag keeps the body; this never actually suspends.
     */
    suspend operator fun invoke(flag: Boolean, body: String): String = if (flag) body else ""
}

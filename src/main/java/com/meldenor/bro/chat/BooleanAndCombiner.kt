package com.meldenor.bro.chat

/** Combines two boolean snapshots into a single boolean via logical AND. */
internal class BooleanAndCombiner {
    /**
     * True only when both snapshots are true; b is skipped if a is false.
     */
    suspend fun combine(a: Boolean, b: Boolean): Boolean = a && b
}

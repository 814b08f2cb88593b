/*
 * Pairs two booleans in argument order, with a as first.
 */
package com.meldenor.bro.chat

private class BoolPairBuilder {
    suspend fun build(a: Boolean, b: Boolean): Pair<Boolean, Boolean> = a to b
}

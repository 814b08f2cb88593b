/*
 * Calls onAddRumble with the stored secret on each invoke and returns its AddOutcome unchanged.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.preview.AddOutcome

internal class AddRumbleStreamLambda(
    private val onAddRumble: suspend (String) -> AddOutcome,
    private val secret: String,
) : suspend () -> AddOutcome {
    override suspend fun invoke(): AddOutcome = onAddRumble(secret)
}

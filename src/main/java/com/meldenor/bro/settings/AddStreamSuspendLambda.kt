/*
 * Chooses an add callback by the AddMode in modeState and calls it with the stored name.
 */
package com.meldenor.bro.settings

import androidx.compose.runtime.MutableState
import com.meldenor.bro.preview.AddOutcome

internal class AddStreamSuspendLambda(
    private val onAddKick: suspend (String) -> AddOutcome,
    private val name: String,
    private val onAddTwitch: suspend (String) -> AddOutcome,
    private val onAddYouTube: suspend (String) -> AddOutcome,
    private val modeState: MutableState<AddMode>,
) : suspend () -> AddOutcome {
    /**
     * The mode is read at each invoke, so later changes to modeState choose the callback.
     */
    override suspend fun invoke(): AddOutcome = when (modeState.value) {
        AddMode.TWITCH -> onAddTwitch(name)
        AddMode.KICK -> onAddKick(name)
        AddMode.YOUTUBE -> onAddYouTube(name)
        // These two modes return an Error outcome without calling any callback.
        AddMode.RUMBLE, AddMode.CUSTOM -> AddOutcome.Error("Unsupported add mode.")
    }
}

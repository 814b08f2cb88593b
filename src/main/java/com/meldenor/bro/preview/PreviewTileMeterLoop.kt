package com.meldenor.bro.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Samples the meter every 50 ms; the meter is reset to silent when the loop ends. */
internal suspend fun meterLoop(
    activeMeter: TileLevelAudioProcessor,
    audioLevel: MutableFloatState,
    meterVisibleState: MutableState<Boolean>,
) {
    var meterState: MeterState
    try {
        // Drops whatever level built up before the loop started.
        activeMeter.consumeLevel()
        meterState = meterStateSilent
        // The loop exits only when the coroutine is cancelled and delay throws, so the finally
        // block below always runs.
        while (true) {
            meterState = meterTick(meterState, activeMeter.consumeLevel())
            audioLevel.floatValue = meterState.level
            meterVisibleState.value = meterState.visible
            delay(METER_SAMPLE_MS)
        }
    } finally {
        audioLevel.floatValue = meterStateSilent.level
        meterVisibleState.value = meterStateSilent.visible
    }
}

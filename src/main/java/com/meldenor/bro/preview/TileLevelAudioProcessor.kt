package com.meldenor.bro.preview

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pass-through for 16-bit PCM only that records each block's RMS level as a
 * side effect; the highest level since the last [consumeLevel] is kept.
 */
class TileLevelAudioProcessor : BaseAudioProcessor() {

    /**
     * Float held as raw bits so consumeLevel can read and reset it in one atomic step.
     */
    private val peakBits = AtomicInteger(0.0f.toRawBits())

    /** Highest block RMS level seen since the last call, as 0.0..1.0. */
    fun consumeLevel(): Float = Float.fromBits(peakBits.getAndSet(0.0f.toRawBits()))

    override fun onConfigure(
        inputAudioFormat: AudioProcessor.AudioFormat,
    ): AudioProcessor.AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) {
            inputAudioFormat
        } else {
            // NOT_SET leaves the processor inactive, so other encodings are never metered and the
            // level stays 0.
            AudioProcessor.AudioFormat.NOT_SET
        }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        // Duplicate, so rms16 advancing its position leaves inputBuffer intact for the copy below.
        val samples = inputBuffer.duplicate()
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        // Bit patterns of non-negative floats order like the floats, so an integer max keeps the loudest level.
        peakBits.accumulateAndGet(rms16(samples).toRawBits()) { a, b -> maxOf(a, b) }
        val out = replaceOutputBuffer(remaining)
        out.put(inputBuffer)
        out.flip()
    }

    /**
     * Cleared so a level from before the flush is not reported afterwards.
     */
    override fun onFlush() {
        peakBits.set(0.0f.toRawBits())
    }

    override fun onReset() {
        peakBits.set(0.0f.toRawBits())
    }
}

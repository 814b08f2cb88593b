package com.meldenor.bro.preview

import java.nio.ShortBuffer
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.sqrt

/** How often each tile's level meter refreshes ([meterTick] runs once per tick). */
const val METER_SAMPLE_MS = 50L

/** Segment count of the per-tile level meters. */
const val METER_SEGMENTS = 6

/**
 * Multiplicative decay applied per [meterTick], so the bar falls gradually instead
 * of snapping to zero. A new louder sample still wins instantly (see [smoothLevel]).
 */
const val LEVEL_DECAY = 0.72f

/** Ticks of real silence after which the meter disappears. */
const val METER_HIDE_TICKS = 30

/** Linear RMS floor; levels at or below it count as silent. */
const val SILENCE_FLOOR = 0.002f

/** dB floor of the meter scale — the dB of [SILENCE_FLOOR] linear, so the
 *  log-scale and linear-scale definitions of audible/silent coincide. */
val TILE_METER_FLOOR_DBFS = 20.0 * log10(SILENCE_FLOOR.toDouble()) // ≈ -54.0

/**
 * Magnitude of Short.MIN_VALUE, so a constant full-scale negative signal gives exactly 1.0.
 */
private const val PCM16_FULL_SCALE = 32768.0

/**
 * Level of a frame of signed 16-bit samples: the RMS energy mean, not the peak.
 * Returns 0.0..1.0. An empty frame is 0, not NaN.
 */
fun rms16(samples: ShortBuffer): Float {
    // Counted before the loop because reading advances the buffer's position to its limit.
    val total = samples.remaining()
    if (total == 0) return 0f
    var sumSquares = 0.0
    while (samples.hasRemaining()) {
        val s = samples.get().toDouble()
        sumSquares += s * s
    }
    // Example: a square wave at ±16384 gives 16384 / 32768 = 0.5.
    return (sqrt(sumSquares / total) / PCM16_FULL_SCALE).toFloat().coerceIn(0f, 1f)
}

/**
 * One meter step: rise instantly to a louder [measured] sample, otherwise decay
 * toward it. [decay] is the multiplicative fade per tick, clamped to [0, 0.99].
 * [previous] is capped at 1 and [measured] is clamped to 0..1.
 */
fun smoothLevel(previous: Float, measured: Float, decay: Float = LEVEL_DECAY): Float {
    val d = decay.coerceIn(0f, 0.99f)
    val prev = previous.coerceAtMost(1f)
    val m = measured.coerceIn(0f, 1f)
    // Example: prev 0.5, m 0.1, d 0.72 gives 0.36 + 0.028 = 0.388.
    return if (m >= prev) m else prev * d + m * (1f - d)
}

/** dB-scaled segment count of a meter: 0..[segments]. Perceptual, like VU meters. */
fun meterSegments(level: Float, segments: Int): Int {
    if (segments <= 0) return 0
    val clamped = level.coerceIn(0f, 1f)
    if (clamped <= 0f) return 0
    val dbfs = 20 * log10(clamped.toDouble())
    if (dbfs <= TILE_METER_FLOOR_DBFS) return 0
    val scaled = (dbfs - TILE_METER_FLOOR_DBFS) / (0 - TILE_METER_FLOOR_DBFS)
    // Example: level 0.1 is -20 dB, (−20 + 54) / 54 ≈ 0.63, × 6 ≈ 3.78, which rounds up to 4. Any
    // level above the floor lights at least one segment.
    return ceil(scaled * segments).toInt().coerceIn(1, segments)
}

/** Whether a meter is audible — strictly above the silence floor. */
fun isAudible(level: Float): Boolean = level > SILENCE_FLOOR

val meterStateSilent = MeterState(level = 0f, silentTicks = 0, visible = false)

/** [smoothLevel] plus the hide countdown, in one place: audible sample → shown
 *  (counter reset); silence → counter counts up, hide at the [METER_HIDE_TICKS]th
 *  consecutive silent tick. */
fun meterTick(
    state: MeterState,
    measured: Float,
): MeterState {
    val next = smoothLevel(state.level, measured)
    // Tests the smoothed level, so after a full-scale burst followed by silence, about 19 decay
    // ticks pass before the counter starts.
    return if (isAudible(next)) {
        MeterState(level = next, silentTicks = 0, visible = true)
    } else {
        val idle = state.silentTicks + 1
        // A meter never shown stays hidden. A shown one hides on the 30th silent tick, about 1.5 s
        // at 50 ms per tick.
        MeterState(level = next, silentTicks = idle, visible = if (idle < METER_HIDE_TICKS) state.visible else false)
    }
}

/** Whether segment [index] is lit when [filled] of [segments] are filled; the lit
 *  segments are the last [filled] indices. */
fun isSegmentLit(index: Int, filled: Int, segments: Int): Boolean =
    segments - index <= filled

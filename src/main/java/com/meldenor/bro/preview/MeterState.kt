package com.meldenor.bro.preview

/** Audio meter state of a tile. */
data class MeterState(val level: Float, val silentTicks: Int, val visible: Boolean)

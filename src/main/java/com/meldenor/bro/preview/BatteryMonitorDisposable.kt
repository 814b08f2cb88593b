/*
 * Closes the wrapped DeviceStatsMonitor when Compose disposes the effect that returned this
 * result.
 */
package com.meldenor.bro.preview

import androidx.compose.runtime.DisposableEffectResult
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor

class BatteryMonitorDisposable(
    private val monitor: DeviceStatsMonitor,
) : DisposableEffectResult {
    override fun dispose() = monitor.close()
}

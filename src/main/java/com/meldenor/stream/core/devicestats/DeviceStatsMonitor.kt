package com.meldenor.stream.core.devicestats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Battery level in percent (null until known) and whether the device is charging. */
data class DeviceStats(val batteryPercent: Int? = null, val charging: Boolean = false)

/**
 * Follows the system battery broadcast from creation until [close]; the sticky broadcast gives the
 * current state at once.
 */
class DeviceStatsMonitor(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private val _stats = MutableStateFlow(DeviceStats())
    val stats: StateFlow<DeviceStats> = _stats.asStateFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            _stats.value = statsOf(intent)
        }
    }

    init {
        appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.let { _stats.value = statsOf(it) }
    }

    private fun statsOf(intent: Intent): DeviceStats {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return DeviceStats(
            batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL,
        )
    }

    /** Stops following the battery; a second call does nothing. */
    override fun close() {
        runCatching { appContext.unregisterReceiver(receiver) }
    }
}

/*
 * Drives DeviceStatsMonitor with sticky ACTION_BATTERY_CHANGED broadcasts under Robolectric and
 * checks that its stats flow follows them until close().
 */
package com.meldenor.stream.core.devicestats

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStatsMonitorTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * EXTRA_SCALE is 200, so the expected percentage is level * 100 / 200: 84 gives 42, and 40
     * gives 20.
     */
    private fun battery(level: Int, status: Int) {
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
        )
        // Runs the main looper so registered receivers get the broadcast before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reportsBatteryLevelAndChargingUntilClosed() {
        battery(84, BatteryManager.BATTERY_STATUS_CHARGING)
        // Created after a sticky broadcast, the monitor already reports it.
        val monitor = DeviceStatsMonitor(context)
        assertEquals(DeviceStats(42, true), monitor.stats.value)

        battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(DeviceStats(20, false), monitor.stats.value)

        monitor.close()
        battery(100, BatteryManager.BATTERY_STATUS_FULL)
        // After close(), the later FULL broadcast has no effect and the last value stays.
        assertEquals(DeviceStats(20, false), monitor.stats.value)
    }
}

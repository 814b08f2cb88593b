/*
 * Checks that the running foreground service words its notification from both active duties joined
 * by a bullet, then drops the chat text once that duty ends. When the audio duty also ends, the
 * service must ask for its own stop.
 */
package com.meldenor.bro

import android.app.Notification
import android.app.NotificationManager
import com.meldenor.bro.chat.BroForegroundService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runningServiceWordsBothDutiesInOneNotificationAndStopsWhenBothEnd() {
        val controller = Robolectric.buildService(BroForegroundService::class.java).create()
        BroForegroundService.setChatDuty(app, true)
        BroForegroundService.setAudioDuty(app, true, null)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = nm.allNotifications.last().extras.getString(Notification.EXTRA_TEXT)
        val audio = app.getString(R.string.audio_source_notification_text)
        assertEquals("${app.getString(R.string.background_chat_notification_text)} • $audio", text())

        BroForegroundService.setChatDuty(app, false)
        assertEquals(audio, text())
        // The app's own start-up may have asked for a stop already.
        while (shadowOf(app).nextStoppedService != null) continue
        // Turning off the last duty must record a stop of this service, read as the first stop
        // after the drain above.
        BroForegroundService.setAudioDuty(app, false, null)
        assertEquals(BroForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy()
    }
}

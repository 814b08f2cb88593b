package com.meldenor.bro.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.meldenor.bro.AppExitSignal
import com.meldenor.bro.BroApplication
import com.meldenor.bro.R

/**
 * Foreground service that keeps background chat and hosted audio sources running while the app is
 * in the background. One notification words both duties; its exit action ends the app.
 */
class BroForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.background_chat_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        running = true
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_EXIT) {
            exitApp()
            return START_NOT_STICKY
        }
        val text = dutyText(this)
        // A service started with startForegroundService must call startForeground, even when both
        // duties went off in the meantime.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(this, text.orEmpty()),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        if (text == null) stopSelf()
        return START_NOT_STICKY
    }

    /** The exit action: both duties end, the engine and the host shut down, the activity finishes. */
    private fun exitApp() {
        chatDuty = false
        audioDutyText = null
        val app = application as BroApplication
        app.getChatEngine().shutdownForExit()
        app.getAudioWebSourceHost().shutdownForExit()
        AppExitSignal.requestExit()
        stopSelf()
    }

    companion object {
        private const val TAG = "BroForegroundService"
        private const val CHANNEL_ID = "background_chat"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_EXIT = "com.meldenor.bro.action.EXIT"

        private var running = false
        private var chatDuty = false
        private var audioDutyText: String? = null

        /** Turns background chat duty on or off; returns whether the service runs for it. */
        fun setChatDuty(context: Context, enabled: Boolean): Boolean {
            val before = chatDuty
            chatDuty = enabled
            val started = sync(context)
            if (enabled && !started) chatDuty = before
            return started
        }

        /** Turns audio duty on or off with its notification text; returns whether the service runs for it. */
        fun setAudioDuty(context: Context, enabled: Boolean, text: String?): Boolean {
            val before = audioDutyText
            audioDutyText = if (enabled) text ?: context.getString(R.string.audio_source_notification_text) else null
            val started = sync(context)
            if (enabled && !started) audioDutyText = before
            return started
        }

        private fun dutyText(context: Context): String? = combinedDutyText(
            if (chatDuty) context.getString(R.string.background_chat_notification_text) else null,
            audioDutyText,
        )

        /**
         * Starts the service while a duty is on and stops it once none is; a running service only has
         * its notification reworded.
         */
        private fun sync(context: Context): Boolean {
            val intent = Intent(context, BroForegroundService::class.java)
            val text = dutyText(context)
            if (text == null) {
                context.stopService(intent)
                return false
            }
            if (running) {
                context.getSystemService(NotificationManager::class.java)
                    ?.notify(NOTIFICATION_ID, notification(context, text))
                return true
            }
            // Android 12+ refuses to start a foreground service from the background.
            return try {
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "foreground service start refused: ${e.message}")
                false
            }
        }

        private fun notification(context: Context, text: String): Notification {
            val exit = PendingIntent.getService(
                context,
                0,
                Intent(context, BroForegroundService::class.java).setAction(ACTION_EXIT),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
            }
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(
                    R.drawable.ic_notification_exit,
                    context.getString(R.string.notification_action_exit),
                    exit,
                )
                .build()
        }
    }
}

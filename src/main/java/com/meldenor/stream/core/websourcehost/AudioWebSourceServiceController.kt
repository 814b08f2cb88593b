package com.meldenor.stream.core.websourcehost

import android.content.Context

/** Starts and stops the foreground service that keeps hosted sources alive in the background. */
interface AudioWebSourceServiceController {
    /** Returns true when the service was started. */
    fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean

    fun stop(context: Context)
}

/** Runs no service: sources are hosted only while the app is visible. */
class DefaultAudioWebSourceServiceController : AudioWebSourceServiceController {
    override fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean = false

    override fun stop(context: Context) {}
}

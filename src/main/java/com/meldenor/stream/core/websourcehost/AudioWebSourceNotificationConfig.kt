package com.meldenor.stream.core.websourcehost

import android.app.Activity

/** What the foreground notification shows while audio web sources are hosted. */
class AudioWebSourceNotificationConfig(
    val mainActivityClass: Class<out Activity>,
    val iconResId: Int,
    val appName: String,
    val contentText: String,
    val exitIconResId: Int,
    val exitLabel: String,
    val onExit: () -> Unit,
)

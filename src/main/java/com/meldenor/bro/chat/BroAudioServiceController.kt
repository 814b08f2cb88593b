/*
 * Maps the audio web-source start and stop calls onto BroForegroundService's audio duty flag.
 */
package com.meldenor.bro.chat

import android.content.Context
import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig
import com.meldenor.stream.core.websourcehost.AudioWebSourceServiceController

class BroAudioServiceController : AudioWebSourceServiceController {
    override fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean {
        // Returns setAudioDuty's Boolean result unchanged.
        return BroForegroundService.setAudioDuty(context, true, config.contentText)
    }

    override fun stop(context: Context) {
        // No notification text is given when stopping, and any result is discarded.
        BroForegroundService.setAudioDuty(context, false, null)
    }
}

/*
 * Pairs a chat tab's key and label with its monitored platform.
 */
package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredPlatform

data class ChatTab(val key: String, val label: String, val platform: MonitoredPlatform)

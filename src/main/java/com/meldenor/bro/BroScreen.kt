/*
 * Lists each screen the navigator can show, one value per destination.
 */
package com.meldenor.bro

/** Compose navigation targets. */
enum class BroScreen {
    MONITOR,
    SETTINGS,
    SETTINGS_CHANNELS,
    SETTINGS_IMPORT,
    SETTINGS_UPDATES,
    SETTINGS_ABOUT,
    SETTINGS_LICENSES,
    AUDIO_SOURCES,
}

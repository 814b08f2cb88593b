package com.meldenor.stream.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides when the launch-time update check may run and whether its result may still be shown.
 * The check arms at most once per gate (one app launch), only with auto-check on, never while the
 * updates screen is showing and never after that screen has been visited, since its own check
 * already told the user.
 */
class LaunchPromptGate {
    private val _autoPromptArmed = MutableStateFlow(false)

    /** True while a launch check's "update available" prompt may still be shown. */
    val autoPromptArmed: StateFlow<Boolean> = _autoPromptArmed.asStateFlow()

    /** Set once the updates screen's own check has settled. */
    var hasVisitedUpdatesScreen: Boolean = false
        private set

    // Set by the first successful tryArm; a disabled auto-check doesn't use up the attempt.
    private var launchCheckStarted = false

    /** Returns true (once) when the launch check should start now. */
    fun tryArm(autoCheckEnabled: Boolean, onUpdatesScreen: Boolean): Boolean {
        if (!autoCheckEnabled || onUpdatesScreen || hasVisitedUpdatesScreen || launchCheckStarted) return false
        launchCheckStarted = true
        return true
    }

    fun setAutoPromptArmed(armed: Boolean) {
        _autoPromptArmed.value = armed
    }

    fun markUpdatesScreenVisited() {
        hasVisitedUpdatesScreen = true
    }
}

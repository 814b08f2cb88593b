/*
 * Checks that LaunchPromptGate arms at most once per instance, only with auto-check on, and never
 * once the updates screen is shown or has been visited.
 */
package com.meldenor.stream.core.update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchPromptGateTest {
    @Test
    fun armsOnceWithAutoCheckOn() {
        val gate = LaunchPromptGate()
        // Auto-check off doesn't use up the launch attempt.
        assertFalse(gate.tryArm(autoCheckEnabled = false, onUpdatesScreen = false))
        assertTrue(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = false))
        // With the same arguments a second time the gate is already armed, so the result is false.
        assertFalse(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = false))
    }

    @Test
    fun neverArmsOnOrAfterTheUpdatesScreen() {
        val gate = LaunchPromptGate()
        assertFalse(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = true))
        gate.markUpdatesScreenVisited()
        // Once the updates screen has been visited, the gate stays closed even off that screen.
        assertFalse(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = false))
    }
}

/*
 * Runs one update check at a time for the UI and exposes its progress as a StateFlow of
 * BroUpdateCheckState. check() sets Checking, runs BroUpdateChecker under a timeout on
 * viewModelScope, then publishes the outcome as Done. The launch auto-check members only forward
 * to this instance's own LaunchPromptGate. The HTTP client is owned here and shut down when the
 * ViewModel is cleared.
 */
package com.meldenor.bro.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldenor.bro.BuildConfig
import com.meldenor.bro.shutdownOffMainThread
import com.meldenor.stream.core.update.LaunchPromptGate

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient

class BroUpdateCheckViewModel(
    private val client: OkHttpClient = BroUpdateChecker.newClient(),
    manifestUrl: String = BroUpdateChecker.BRO_MANIFEST_URL,
    private val timeoutMs: Long = CHECK_TIMEOUT_MS,
) : ViewModel() {
    private val checker = BroUpdateChecker(client, manifestUrl)

    private val _state = MutableStateFlow<BroUpdateCheckState>(BroUpdateCheckState.Idle)
    val state: StateFlow<BroUpdateCheckState> = _state.asStateFlow()

    // Launch-time auto-check gate — see `com.meldenor.stream.core.update.LaunchPromptGate`.
    private val launchGate = LaunchPromptGate()

    /** The armed latch the UI reads to kick off a [check]. */
    val autoPromptArmed: StateFlow<Boolean> = launchGate.autoPromptArmed

    fun tryArmLaunchCheck(autoCheckEnabled: Boolean, onUpdatesScreen: Boolean): Boolean =
        launchGate.tryArm(autoCheckEnabled, onUpdatesScreen)

    fun setAutoPromptArmed(armed: Boolean) = launchGate.setAutoPromptArmed(armed)

    val hasVisitedUpdatesScreen: Boolean get() = launchGate.hasVisitedUpdatesScreen

    fun markUpdatesScreenVisited() = launchGate.markUpdatesScreenVisited()

    /** Run a check. No-op while one is already [BroUpdateCheckState.Checking]. */
    fun check() {
        if (_state.value == BroUpdateCheckState.Checking) return
        // Set before launching, so a second call made while the coroutine runs returns early at
        // the check above.
        _state.value = BroUpdateCheckState.Checking
        viewModelScope.launch {
            val result =
                try {
                    // This build's version code and build epoch.
                    withTimeout(timeoutMs) { checker.check(BuildConfig.VERSION_CODE, BuildConfig.BUILD_EPOCH) }
                } catch (e: TimeoutCancellationException) {
                    // A timeout becomes an ordinary Failed value, so the state still reaches Done
                    // instead of staying in Checking.
                    BroUpdateCheck.Failed("the check timed out.")
                }
            _state.value = BroUpdateCheckState.Done(result)
        }
    }

    override fun onCleared() {
        // This also shuts down a client passed in by the caller, so that client should not be
        // reused afterwards.
        client.shutdownOffMainThread()
        super.onCleared()
    }

    companion object {
        /**
         * Bounds the whole checker call, while the default client's own call timeout is 15
         * seconds.
         */
        const val CHECK_TIMEOUT_MS = 20_000L
    }
}

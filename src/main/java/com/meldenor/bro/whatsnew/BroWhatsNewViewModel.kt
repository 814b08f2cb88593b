/*
 * Decides whether to show recent changelog markdown after an app update, publishing it through a
 * StateFlow the UI watches. On creation it reads the stored last-seen version code and opt-out
 * flag once, then either records a baseline, does nothing, or loads the bundled changelog.
 * Dismissing hides the text and stores the current version.
 */
package com.meldenor.bro.whatsnew

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.BuildConfig
import com.meldenor.stream.core.changelog.recentChangelog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BroWhatsNewViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = BroPrefsStore(app)

    // null = dialog hidden; non-blank = dialog showing this markdown
    private val _content = MutableStateFlow<String?>(null)
    val content: StateFlow<String?> = _content.asStateFlow()

    private val currentVersion = BuildConfig.VERSION_CODE

    init {
        viewModelScope.launch {
            val lastSeen = prefs.whatsNewLastSeenVersion.first()
            val optOut = prefs.whatsNewOptOut.first()
            // Order matters: fresh install is checked before opt-out. If lastSeen is 0 on an
            // updated install (install and update times differ) and current is 5, the last branch
            // runs and the changelog is shown.
            when {
                // Fresh install: record the baseline, show nothing.
                lastSeen <= 0 && isFreshInstall() -> prefs.setWhatsNewLastSeenVersion(currentVersion)
                optOut -> Unit
                currentVersion > lastSeen -> {
                    val md = loadChangelog()
                    // A missing or blank changelog is marked seen so later launches skip this
                    // version.
                    if (md.isNullOrBlank()) prefs.setWhatsNewLastSeenVersion(currentVersion)
                    else _content.value = md
                }
            }
        }
    }

    /** Re-open the recent version history on demand. Ignores lastSeen. */
    fun openManually() {
        viewModelScope.launch {
            val md = loadChangelog()
            _content.value = if (md.isNullOrBlank()) "No changelog is bundled in this build." else md
        }
    }

    fun dismiss(dontShowAgain: Boolean) {
        // Cleared before the launch so the dialog hides without waiting for the preference writes.
        _content.value = null
        viewModelScope.launch {
            prefs.setWhatsNewLastSeenVersion(currentVersion)
            if (dontShowAgain) prefs.setWhatsNewOptOut(true)
        }
    }

    private fun isFreshInstall(): Boolean = runCatching {
        val pi = getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0)
        // Equal times mean no update since install; any lookup failure returns false.
        pi.firstInstallTime == pi.lastUpdateTime
    }.getOrDefault(false)

    /**
     * Reads on the IO dispatcher; any failure yields null, which callers treat like blank text.
     */
    private suspend fun loadChangelog(): String? = withContext(Dispatchers.IO) {
        runCatching {
            getApplication<Application>().assets.open(CHANGELOG_ASSET)
                .bufferedReader().use { recentChangelog(it.readText(), SECTIONS_SHOWN) }
        }.getOrNull()
    }

    private companion object {
        const val CHANGELOG_ASSET = "CHANGELOG-bro.md"
        const val SECTIONS_SHOWN = 3
    }
}

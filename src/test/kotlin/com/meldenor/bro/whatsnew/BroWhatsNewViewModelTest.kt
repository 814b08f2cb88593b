package com.meldenor.bro.whatsnew

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meldenor.bro.BroPrefsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroWhatsNewViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = BroPrefsStore(app)

    // The DataStore outlives a single test in the sandbox, so each test starts from defaults.
    private fun installed(updatedLater: Boolean) {
        runBlocking {
            prefs.setWhatsNewLastSeenVersion(0)
            prefs.setWhatsNewOptOut(false)
        }
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.firstInstallTime = 1_000L
        info.lastUpdateTime = if (updatedLater) 2_000L else 1_000L
    }

    // The view model's work hops between DataStore's threads and the main looper.
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun showsAfterAnUpgradeUntilDontShowAgain() {
        installed(updatedLater = true)
        val vm = BroWhatsNewViewModel(app)
        settle { vm.content.value != null }
        assertTrue(vm.content.value!!.startsWith("## 0.1.398"))

        vm.dismiss(dontShowAgain = true)
        assertNull(vm.content.value)
        settle { runBlocking { prefs.whatsNewOptOut.first() } }
        // Even a later upgrade stays quiet after "don't show again".
        runBlocking { prefs.setWhatsNewLastSeenVersion(1) }
        val next = BroWhatsNewViewModel(app)
        settle { false }
        assertNull(next.content.value)
    }

    @Test
    fun freshInstallRecordsTheVersionAndShowsOnlyOnRequest() {
        installed(updatedLater = false)
        val vm = BroWhatsNewViewModel(app)
        settle { runBlocking { prefs.whatsNewLastSeenVersion.first() } != 0 }
        assertEquals(29773258, runBlocking { prefs.whatsNewLastSeenVersion.first() })
        assertNull(vm.content.value)

        vm.openManually()
        settle { vm.content.value != null }
        assertTrue(vm.content.value!!.startsWith("## 0.1.398"))
    }
}

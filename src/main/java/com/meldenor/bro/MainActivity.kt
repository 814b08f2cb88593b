/*
 * Sets up the app's activity: it keeps the display on, asks for notification permission on Android
 * 13 and later, then shows the Compose content.
 */
package com.meldenor.bro

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer, before the Activity is started. The result is
     * ignored.
     */
    private val requestNotifications: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs last, after the window flag and the permission request.
        setContent(content = ComposableSingletonsMainActivity.appContent)
    }
}

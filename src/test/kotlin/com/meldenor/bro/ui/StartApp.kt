package com.meldenor.bro.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.meldenor.bro.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * Starts the app as Android does (the manifest's BroApplication, then MainActivity), with the
 * stand-ins of stubs/ answering its network calls, keeps it running for `bro.run.seconds` seconds
 * (default 5) and saves what the window shows to target/screenshots/start-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        StubServer.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val end = System.nanoTime() + Duration.ofSeconds(System.getProperty("bro.run.seconds", "5").toLong()).toNanos()
            // The main looper's clock follows the wall clock, so delayed work and results from
            // background threads run as they would on a device.
            while (System.nanoTime() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val dir = File("target/screenshots").apply { mkdirs() }
            File(dir, "start-app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            StubServer.stop()
        }
    }
}

/*
 * Launches the app and captures its settled first screen: the test waits for the auth intro and
 * for the UI to go idle, then draws the window's decor view into a bitmap inside onActivity and
 * writes it as a full-quality PNG.
 */
package com.rallelio.staging

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The start command (see README): MainActivity under Robolectric against a fresh API stand-in, with
 * a screenshot of its first screen in target/start.png. Not one of the tests.
 */
@Config(qualifiers = "w411dp-h891dp")
class AppStart : AppDriver() {
    @Test fun start() {
        launch()
        see(R.string.auth_intro)
        ui.waitForIdle()
        // Declared lateinit because it is assigned inside the onActivity lambda; compressing it
        // would throw if that lambda never set it.
        lateinit var shot: Bitmap
        scenario!!.onActivity {
            val view = it.window.decorView
            shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { bitmap -> view.draw(Canvas(bitmap)) }
        }
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

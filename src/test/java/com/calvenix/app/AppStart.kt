package com.calvenix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import com.calvenix.testing.ComposeDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's device (scripts/start.sh): runs the app from its real start, CalvenixApplication
 * and MainActivity, under Robolectric, prints the text on screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        // Animations off, as on a test device: the screens' endless background animations would
        // otherwise keep the main looper busy.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeDriver(activity)
        repeat(10) { Thread.sleep(300); screen.idle() }
        println("On screen: " + screen.texts().joinToString(" | "))
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File(System.getProperty("calvenix.screenshot") ?: "target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

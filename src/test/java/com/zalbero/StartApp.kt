/*
 * Robolectric test that launches MainActivity through the package's launcher intent and waits for
 * Compose to settle. It then prints the first screen's full semantics tree and draws the
 * activity's decor view into a PNG. It runs with native graphics at 360x740dp, so the drawing
 * produces real pixels at phone size.
 */
package com.zalbero

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): does the host's part only. Launches the app through the manifest's
 * launcher intent, prints the first screen's texts and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class StartApp {
    /**
     * An empty compose rule attaches to the activity that ActivityScenario launches instead of
     * starting one itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<MyApplication>()
        // The !! fails the test if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForIdle()
            // Int.MAX_VALUE as maxDepth prints every node in the tree.
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap is sized to the laid-out decor view.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The output directory comes from the zalbero.outDir system property, or the
                // working directory when it is unset.
                val out = File(System.getProperty("zalbero.outDir", "."), "start-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved ${out.absolutePath}")
            }
        }
    }
}

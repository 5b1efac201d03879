/*
 * Runs the real activity once under Robolectric and saves its screen as an image. The optional
 * query system property turns the plain main intent into a text-processing one. The compose rule
 * is empty, so ActivityScenario launches the activity, but the rule still supplies the main clock
 * that is advanced below.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's host on this machine: launches MainActivity under Robolectric as Android would (with
 * -Dquery=... as the PROCESS_TEXT intent that MainActivity handles), lets the screen settle and writes
 * a PNG of the window to target/. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        // With no property set, the intent stays ACTION_MAIN; with one, the action is replaced and
        // the text goes in EXTRA_PROCESS_TEXT.
        System.getProperty("query")?.let {
            intent.setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, it)
        }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Forty steps of 100 ms move the compose clock on by 4 s in total. The matching real
        // sleeps give background work, such as network calls, time to finish as well.
        repeat(40) {
            composeRule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        composeRule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Draws the decor view at its current size into a bitmap; the file path is relative to
            // the working directory.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/app-host.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $file")
        }
    }
}

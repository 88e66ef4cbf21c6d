/*
 * Runs as a program: main loads the data file named by its first argument, starts both stub
 * servers and publishes their URLs and the optional shared text as system properties. It then runs
 * the Start test through JUnitCore, so run executes inside Robolectric with those settings.
 */
package com.jalbebex.jobpilot

import android.graphics.Bitmap
import android.graphics.Canvas
import com.jalbebex.jobpilot.stubs.CmdStandIn
import com.jalbebex.jobpilot.stubs.JobPilotStub
import java.io.File
import kotlin.system.exitProcess
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host here: starts the stubs from a data file, points the app at them and runs
 * MainActivity in Robolectric, printing the screen's texts and writing target/jobpilot.png; given a
 * shared text, it runs ShareActivity with it instead and prints the toast.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val shared = System.getProperty("jobpilot.share").orEmpty()
        if (shared.isNotEmpty()) return println("Toast: ${share(shared)}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the worker panel and for an offer's state line, so the printed texts and the
        // picture show loaded data.
        val texts = Screen(activity).waitFor("JP - Search").waitFor("Estado:").texts()
        println(texts.joinToString("\n"))
        val view = activity.window.decorView
        // setup() has already laid out the decor view, and NATIVE graphics mode makes drawing
        // produce real pixels; writing fails if the target folder does not exist.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/jobpilot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: target/jobpilot.png")
    }

    companion object {
        /** Arguments: the stubs' data file, then an optional shared text. */
        @JvmStatic
        fun main(args: Array<String>) {
            val data = JSONObject(File(args[0]).readText())
            val api = MockWebServer().apply { dispatcher = JobPilotStub(data) }
            val cmd = MockWebServer().apply { dispatcher = CmdStandIn(data) }
            System.setProperty("jobpilot.api.url", api.url("/").toString())
            System.setProperty("jobpilot.cmd.url", cmd.url("/").toString())
            // An empty value makes run take the screen path instead of the share path.
            System.setProperty("jobpilot.share", args.getOrNull(1).orEmpty())
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // The traces of any failures are printed first; the exit status is 0 only when the run
            // passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

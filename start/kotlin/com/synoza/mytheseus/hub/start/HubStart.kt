// The start: the Hub server stand-in (stubs/) with a few apps, then MainActivity under Robolectric,
// the Hub's host here. It prints what to type and saves a screenshot of the first screen. Not a test.
package com.synoza.mytheseus.hub.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.synoza.mytheseus.hub.MainActivity
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import java.io.File
import java.util.Base64
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs HubStart under JUnit so that Robolectric's runner supplies the Android environment. It
 * prints each failure's trace and exits 1 on any failure, 0 otherwise.
 */
fun main() {
    val result = JUnitCore().run(HubStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * NATIVE graphics makes drawing the view into a bitmap produce real pixels for the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HubStart {
    @Test
    fun start() {
        val stub = HubServerStandIn().start()
        val notes = stub.addApp(
            "Notes", "notes", "com.example.notes", 3, description = "Quick notes with tags.",
            icon = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48"><rect x="0" y="0" width="48" height="48" fill="#3f6fb5"/></svg>""".toByteArray(),
        )
        stub.addApp(
            "Paint", "paint", "com.example.paint", 5, iconType = "image/png",
            icon = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="),
        )
        stub.addApp("Sketch", "sketch", "com.example.sketch", versionCode = null)
        // A catalog token, so a catalog Hub can be tried as well as the operator Hub.
        val catalogToken = stub.addCatalog()
        stub.share(HubServerStandIn.DEFAULT_CATALOG_ID, notes.id)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the queued main-thread work so the first screen is laid out before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // Resolved against the working directory of the run.
        val file = File("target/hub-start.png").absoluteFile
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("The Hub (${activity.packageName}) is showing its connection page.")
        println("Server address:  ${stub.url}")
        println("Operator token:  ${stub.operatorToken}   (operator Hub)")
        println("Catalog token:   $catalogToken   (catalog Hub)")
        println("Screenshot of the first screen: $file")
        stub.close()
    }
}

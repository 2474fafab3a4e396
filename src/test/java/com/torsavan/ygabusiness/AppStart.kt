package com.torsavan.ygabusiness

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (not a test: run it as `mvn test -Dtest=AppStart`): the stub server with the shipped
 * notices, then MainActivity; prints the home screen and saves its picture as target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAppComposeRule()

    @Test
    fun start() = BusinessSuite(File("stubs/server/notices.tsv").readText()).use { server ->
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(1900)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("●").fetchSemanticsNodes().isNotEmpty() }
            println(compose.onRoot().printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Picture: target/home.png\nRegistrations received: " + server.registrations(1))
        }
    }
}

package com.draveLio.androidApp

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (not part of the normal suite: the name matches none of surefire's includes):
 *   mvn -B test -Dtest=StartAppLaunch -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, launches the manifest's launcher activity, agrees to the consent,
 * reaches the home screen with the server's content, prints its visible text and writes
 * target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAppLaunch {
    @Test
    fun start() {
        val home = startAndAgree()
        // The screenshot waits until both strings are visible, so it shows the filled home screen
        // rather than the screen before its content arrives.
        waitUntil { visibleTexts(home).containsAll(listOf("哪吒之魔童闹海", "电视剧热榜")) }

        println("==== ${home.javaClass.simpleName}: visible text ====")
        visibleTexts(home).forEach { println(it) }

        val root = home.window.decorView
        // The bitmap takes the decor view's laid-out size. The @Config screen is 411x891 dp at
        // xxhdpi (3x), so this is about 1233x2673 pixels. Only the NATIVE graphics mode draws real
        // pixels into it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, which is the project root under Maven.
        val png = File("target/home-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== screenshot: ${png.absolutePath} ====")
    }
}

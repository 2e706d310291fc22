package com.garmevik.shengkaiclient

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start, not part of the test run: the host's part (Robolectric creates MainApplication
 * and MainActivity against the stub server), then prints what the first screen shows and saves a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun launch() {
        val activity = start<MainActivity>()
        waitFor("update check", 10) { activity.text(R.id.checkUpdateStatus) == "已是最新版" }
        val root = activity.window.decorView
        println("Screen ${activity.javaClass.simpleName}: " + root.shown(" | "))
        println("Update check: " + activity.text(R.id.checkUpdateStatus))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: app/target/start.png")
    }
}

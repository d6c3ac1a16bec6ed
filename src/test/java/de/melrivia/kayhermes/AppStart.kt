package de.melrivia.kayhermes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): Robolectric is the app's host here. This launches MainActivity as
 * Android would, lets its main looper run, prints the texts the screen shows and writes
 * target/screen.png. Run by `mvn -B test -Dtest=AppStart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val root = controller.get().window.decorView
        println("---- screen ----")
        zeige(root)
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: ${out.absolutePath}")
        controller.pause().stop().destroy()
    }

    private fun zeige(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) {
            val name = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else "text"
            println("$name: ${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) zeige(v.getChildAt(i))
    }
}

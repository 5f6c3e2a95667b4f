/*
 * Finds the activity class named by the launcher intent by reflection, creates and shows it, draws
 * its decor view into a bitmap and saves it as a PNG. Native graphics mode makes the drawing
 * produce real pixels. A depth-first walk then prints each visible text view.
 */
package za.ac.renneno.vrase

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (README): Robolectric stands as the app's Android host. It launches the
 * activity that the manifest's launcher intent names, writes a PNG of its window to
 * target/vrase-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Fails at once with a null error if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // visible() attaches the window, so the decor view has the width and height the bitmap is
        // sized from.
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/vrase-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("== ${launch.component!!.className} (${window.width}x${window.height}), screenshot: ${png.absolutePath}")
        printTexts(window)
    }

    /**
     * Prunes whole subtrees that are not shown, prints an empty EditText's hint in place of its
     * text, and marks disabled views.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { (view as? EditText)?.hint ?: "" }
            if (text.isNotEmpty()) println("${view.javaClass.simpleName}: $text${if (view.isEnabled) "" else "  (disabled)"}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

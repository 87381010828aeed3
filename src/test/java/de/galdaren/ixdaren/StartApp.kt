/*
 * Starts the app against the backend, waits for the first screen, then prints its visible view
 * tree and tries to save a 1080 × 1920 PNG of it. The wait ends either when the login button
 * exists or when the start activity is finishing, so a start that routes elsewhere does not hang.
 * printViews walks the decor view depth first and indents two spaces per level. Rendering sits in
 * a try, so a drawing failure only prints a note and the run still passes.
 */
package de.galdaren.ixdaren

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testutil.AppTest
import java.io.File

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`): starts the backend stand-in, launches
 * StartActivity in Robolectric pointed at it and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        println("Backend stand-in: ${backend.url()}")
        val activity = startApp()
        // There are two exits. A logged-out start shows the login button, while a start that hands
        // on to another activity finishes instead. Waiting for only one of them would time out on
        // the other.
        waitUntil("first screen") { activity.findViewById<View>(de.ixdaren.myrbox.R.id.loginButton) != null || activity.isFinishing }
        val root = activity.window.decorView
        println("Screen of ${activity.javaClass.simpleName}:")
        printViews(root, "  ")
        try {
            // The decor view is measured and laid out at an exact 1080 × 1920 before drawing,
            // since a view that was never laid out has zero size and would draw nothing into the
            // bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // mkdirs runs first because the output stream does not create the target directory.
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        } catch (e: Throwable) {
            println("No screenshot: ${e.message}")
        }
    }

    private fun printViews(view: View, indent: String) {
        // Returning before the recursion skips a whole invisible subtree, not just its root.
        if (view.visibility != View.VISIBLE) return
        // Null for views that are not TextViews; for TextViews, blank text and blank hint are
        // dropped.
        val text = (view as? TextView)?.let { tv -> listOfNotNull(tv.text?.toString(), tv.hint?.toString()).filter { it.isNotBlank() } }
        // getResourceEntryName throws for ids that have no resource entry, and such views then
        // count as having no id.
        val id = if (view.id != View.NO_ID) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        // A view is printed only if it has a resource name or some non-blank text. Plain
        // containers stay out of the output, but their children are still visited.
        if (!text.isNullOrEmpty() || id != null) {
            // For an EditText with id loginNameEditText, text "a" and hint "b" this prints
            // EditText #loginNameEditText "a / b". takeIf drops the quotes when the list is empty.
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.joinToString(" / ", " \"", "\"")?.takeIf { text.isNotEmpty() } ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}

package testutil

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.room.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** Base of the main-screen area's tests. */
abstract class MainAreaTest : AppTest() {
    /** Opens the database before AppTest closes it: closing it mid-open (background query) deadlocks Room. */
    @After
    fun settleDatabase() {
        AppDatabase.getInstance(app).openHelper.writableDatabase
    }
}

/** Starts the app logged in and launches the MainActivity StartActivity hands the intent on to. */
fun AppTest.startMain(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    loggedIn()
    // LoginFragment stores the profile (user/details) beside the login.
    prefs().edit().putString("Profile", """{"alias":"anna","userId":"u-1","name":"Anna Berg","email":"anna@example.org"}""").commit()
    startApp(intent)
    val main = nextStarted()!!
    assertEquals(MainActivity::class.java.name, main.component!!.className)
    return launch(main)
}

/** The texts of the shown TextViews under the view, in layout order. */
fun View.texts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** What the first save into Downloads (MediaStore) writes. */
fun Activity.downloadsCopy() = ByteArrayOutputStream().also {
    shadowOf(contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), it)
}

/** The shown dialog that holds a view with the id. */
fun shownDialogWith(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

/** Clicks and idles: ButterKnife's debouncer re-enables clicks in a posted runnable. */
fun AppTest.click(view: View) {
    view.performClick()
    settle()
}

package testutil

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import de.ixdaren.myrbox.R
import org.robolectric.Shadows.shadowOf

/** The fragment on top of the activity's navigator (the content_view container). */
fun Activity.topFragment(): Fragment? =
        (this as FragmentActivity).supportFragmentManager.findFragmentById(R.id.content_view)

/** True when a visible TextView anywhere in the window shows exactly this text. */
fun Activity.showsText(text: String): Boolean {
    fun find(view: View): Boolean = when {
        view is TextView && view.isShown && view.text.toString() == text -> true
        view is ViewGroup -> (0 until view.childCount).any { find(view.getChildAt(it)) }
        else -> false
    }
    return find(window.decorView)
}

/** Starts the app logged out and waits for the login form. */
fun AppTest.loginScreen(): Activity {
    val activity = startApp()
    waitUntil("login form") { activity.findViewById<Button>(R.id.loginButton) != null }
    return activity
}

/** Types name and password into the login form and presses the login button. */
fun Activity.logIn(name: String, password: String) {
    view<EditText>(R.id.loginNameEditText).setText(name)
    view<EditText>(R.id.passwordEditText).setText(password)
    view<Button>(R.id.loginButton).performClick()
}

/**
 * Runs what the main looper has queued. ButterKnife's click listeners ignore clicks until a posted
 * runnable has run (a static flag), so call this between clicks and at the end of a test.
 */
fun settle() = shadowOf(Looper.getMainLooper()).idle()

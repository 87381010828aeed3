/*
 * Checks that a logged-out start shows the login form and that its button is enabled only while
 * both name and password hold text. The edits run in order: name alone, then both fields, then the
 * name cleared again. This checks that the button is disabled again, not only that it gets
 * enabled.
 */
package de.galdaren.ixdaren

import android.widget.Button
import android.widget.EditText
import de.ixdaren.myrbox.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppTest
import testutil.view

@RunWith(RobolectricTestRunner::class)
class StartLoginFormTest : AppTest() {

    @Test
    fun loggedOutStartShowsLoginFormWhoseButtonNeedsBothFields() {
        val activity = startApp()
        // Polled because the form need not exist right after startApp returns.
        waitUntil("login form") { activity.findViewById<Button>(R.id.loginButton) != null }
        val button = activity.view<Button>(R.id.loginButton)
        val name = activity.view<EditText>(R.id.loginNameEditText)
        val password = activity.view<EditText>(R.id.passwordEditText)

        assertFalse(button.isEnabled)
        name.setText("anna")
        assertFalse(button.isEnabled)
        password.setText("anna-pass-1")
        assertTrue(button.isEnabled)
        name.setText("")
        assertFalse(button.isEnabled)
    }
}

package testutil

import android.app.Activity
import android.content.Intent
import android.os.Looper
import backend.BackendStandIn
import de.galdaren.ixdaren.StartActivity
import de.galdaren.ixdaren.room.AppDatabase
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app tests: one backend stand-in per test class, the app pointed at it through the
 * "ixdaren.server" setting, and helpers to start the app and wait for its background work.
 */
abstract class AppTest {

    companion object {
        lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("ixdaren.server", backend.url())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.stop()
            System.clearProperty("ixdaren.server")
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    fun prefs() = app.getSharedPreferences("ixdaren", 0)

    /** Stores a login as LoginFragment leaves it, so the app starts logged in. */
    fun loggedIn(user: String = "anna", password: String = "anna-pass-1") {
        prefs().edit().putString("Username", user).putString("Password", password)
                .putString("Token", backend.tokenFor(user)).commit()
    }

    /** Runs the main looper until the condition holds, letting background threads answer. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun startApp(intent: Intent = Intent(Intent.ACTION_MAIN)): StartActivity =
            Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()

    /** Launches the activity StartActivity (or another screen) handed the given intent to. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @After
    fun closeDatabase() {
        // Runs what is still queued, e.g. ButterKnife's reset of its static click guard.
        shadowOf(Looper.getMainLooper()).idle()
        // A snackbar left showing by an ended test would hold back every later one.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
                .apply { isAccessible = true }.set(null, null)
        // The database is a process-wide singleton: each test gets a fresh one with its application.
        // It is dropped, not closed, as a background query may still be opening it.
        val field = AppDatabase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }
}

/** The view with the id in the activity's window; fails when there is none. */
fun <T : android.view.View> Activity.view(id: Int): T = findViewById<T>(id)!!

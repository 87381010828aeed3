/*
 * Checks connectivity and ends the user session. logout clears the stored preferences and cookies,
 * hands clearing of all database tables to startThread, and with showLogin restarts at
 * StartActivity in a new task. confirmLogout asks for confirmation in a dialog before calling
 * logout.
 */
package session

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.CookieManager
import androidx.fragment.app.FragmentActivity
import app.util.startThread
import app.util2.removeCookies
import de.galdaren.ixdaren.StartActivity
import de.galdaren.ixdaren.room.AppDatabase
import de.ixdaren.myrbox.R
import settings.AppPreferences

/**
 * Connectivity checks and ending the session.
 */
object LogoutHelper {

    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is deprecated, but it still tells whether the active network is
        // connected.
        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo
        @Suppress("DEPRECATION")
        return networkInfo != null && networkInfo.isConnected
    }

    @JvmStatic
    fun isNetworkAvailable(activity: FragmentActivity): Boolean = isOnline(activity)

    /**
     * Clears the stored settings, the cookies and the database. With showLogin the app starts over
     * at the login screen.
     */
    @JvmStatic
    @JvmOverloads
    fun logout(activity: FragmentActivity, preferences: AppPreferences, showLogin: Boolean = true) {
        preferences.clear()
        CookieManager.getInstance().removeCookies(activity)
        val database = AppDatabase.getInstance(activity)
        // This method does not wait for the tables to be empty before the restart below.
        startThread { database.clearAllTables() }

        if (showLogin) {
            val intent = Intent(activity, StartActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes the existing activities of the task, so
            // Back cannot return to signed-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    @JvmStatic
    fun confirmLogout(activity: FragmentActivity, preferences: AppPreferences) {
        // The positive button logs out with showLogin left at true; Cancel only dismisses the
        // dialog.
        AlertDialog.Builder(activity)
                .setMessage(R.string.ConfirmLogout)
                .setPositiveButton(R.string.OK) { _, _ -> logout(activity, preferences) }
                .setNegativeButton(R.string.Cancel, null)
                .show()
    }
}

/*
 * Base activity that drives back navigation through a FragNavController, asks for a second back
 * press before leaving the root screen, and passes connectivity changes to an overridable hook.
 * Subclasses must assign navigator before any back press, because onBackPressed dereferences it
 * unchecked. The pause, launch and permission overrides work together to tell the activity's own
 * launches and permission dialogs apart from other pauses. Only those other pauses leave
 * resumeRefreshPending set, and onResume then calls clearResumeRefresh.
 */
package app.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import de.ixdaren.myrbox.R
import session.LogoutHelper
import network.NetworkStateLiveData

abstract class BaseActivity : AppCompatActivity() {

    protected var navigator: FragNavController? = null
    /**
     * Default pop animations, built in onCreate and used when the current fragment supplies no
     * options of its own.
     */
    protected lateinit var fragmentTransactionOptions: FragNavTransactionOptions
    /**
     * Setting this false lets a back press on the root fragment leave at once, with no toast.
     */
    protected var exitConfirmEnabled: Boolean = true
    /**
     * Set by the startActivity overrides so that the pause they cause is not counted as leaving.
     */
    private var activityStarting = false
    private var resumeRefreshPending = false
    private var lastBackPressTime = 0L
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val hasInternetConnection = LogoutHelper.isOnline(this@BaseActivity)
            onNetworkStateChanged(hasInternetConnection)
        }
    }

    protected open fun clearResumeRefresh() {
        resumeRefreshPending = false
    }

    protected open fun onNetworkStateChanged(hasInternetConnection: Boolean) {
        Log.i(TAG, "Network state changed: online=$hasInternetConnection")
    }

    override fun onBackPressed() {
        val currentNavigator = navigator!!
        if (currentNavigator.isRootFragment()) {
            // With the last toast at 10000 ms, a press at 12000 ms fails 10000 < 8000 and leaves
            // via super, while a press at 15000 ms passes 10000 < 11000 and shows the toast again.
            if (exitConfirmEnabled && lastBackPressTime < System.currentTimeMillis() - COOLDOWN_TIME) {
                Toast.makeText(this, getString(R.string.AskExit), Toast.LENGTH_LONG).show()
                lastBackPressTime = System.currentTimeMillis()
            } else {
                super.onBackPressed()
            }
        } else {
            val fragment = currentNavigator.currentFrag
            // A BaseFragment can veto the pop by returning false from canNavigateBack, and the
            // press is then swallowed.
            if (fragment is BaseFragment) {
                if (fragment.canNavigateBack()) {
                    val currentTransactionOptions = fragment.transactionOptions
                    if (currentTransactionOptions != null) {
                        currentNavigator.popFragment(currentTransactionOptions)
                    } else {
                        currentNavigator.popFragment(fragmentTransactionOptions)
                    }
                }
            } else {
                currentNavigator.popFragment(fragmentTransactionOptions)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resumeRefreshPending = false
        activityStarting = false
        // Built before any back press can happen, since onBackPressed reads this lateinit field.
        fragmentTransactionOptions = FragNavTransactionOptions.newBuilder()
                .customAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .build()
        observeNetworkState()
    }

    private fun observeNetworkState() {
        val networkState = NetworkStateLiveData(application)
        // With the activity as lifecycle owner, updates arrive only while it is started, and the
        // observer is dropped on destroy.
        networkState.observe(this) { hasInternetConnection -> onNetworkStateChanged(hasInternetConnection) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The flag is reset after each pause so that only the pause right after a launch is
        // skipped.
        if (!activityStarting) {
            resumeRefreshPending = true
        }
        activityStarting = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A permission dialog pauses the activity, and this result arrives before onResume, so
        // clearing here keeps that pause from counting.
        resumeRefreshPending = false
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        if (resumeRefreshPending) {
            // Subclasses override clearResumeRefresh to react to a return; the base version only
            // resets the flag.
            clearResumeRefresh()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        navigator?.onSaveInstanceState(outState)
    }

    override fun startActivity(intent: Intent) {
        activityStarting = true
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        activityStarting = true
        super.startActivityForResult(intent, requestCode)
    }

    companion object {
        private const val TAG = "IxdarenActivity"
        /**
         * Milliseconds within which a second back press on the root fragment exits.
         */
        private const val COOLDOWN_TIME = 4000L
    }
}

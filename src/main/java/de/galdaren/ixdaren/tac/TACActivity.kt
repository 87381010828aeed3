/*
 * Hosts the terms-and-conditions screen. It injects dependencies, binds the toolbar and
 * coordinator, and sends the shared title and snackbar requests into its own views. A fragment
 * navigator shows a single TACFragment with user interaction enabled. Back presses leave only once
 * that fragment allows exit. Resuming after creation may open the lock screen when the preference
 * is set.
 */
package de.galdaren.ixdaren.tac

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.base.BaseActivity
import settings.AppPreferences
import navigation.Navigator
import helpers.SnackbarHelper
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import com.ncapdevi.fragnav.FragNavController
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.login.LockScreenActivity
import de.ixdaren.myrbox.R
import javax.inject.Inject

class TACActivity : BaseActivity() {

    @Inject lateinit var preferences: AppPreferences

    @BindView(R.id.toolbar)
    lateinit var toolbar: Toolbar

    @BindView(R.id.coordinator)
    lateinit var coordinator: CoordinatorLayout

    /**
     * Set in onCreate and cleared by the first clearResumeRefresh call, so only that first call
     * skips the lock check.
     */
    private var skipLockCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skipLockCheck = true
        MainApplication.getInstance().getAppComponent().inject(this)

        setContentView(R.layout.activity_tac)
        ButterKnife.bind(this)
        setSupportActionBar(toolbar)
        exitConfirmEnabled = false

        // These listeners are set on shared helpers and point at this activity's views, so title
        // and snackbar calls from the fragment land here.
        Navigator.setTitleListener { title -> supportActionBar?.title = title }
        // An action (e.g. Retry) is attached when given.
        SnackbarHelper.setSnackbarListener { text, duration, actionText, action -> Snackbar.make(coordinator, text, duration).setAction(actionText) { action?.invoke(it) }.show() }

        // The root fragment listener supplies exactly one root, built by createTacFragment, and
        // savedInstanceState is handed to the builder.
        navigator = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.content_view)
                .rootFragmentListener({ this.createTacFragment() }, 1)
                .build()
    }

    override fun clearResumeRefresh() {
        super.clearResumeRefresh()
        // The lock screen is not shown right after the activity was created
        if (!skipLockCheck && preferences.getBoolean("IsLockScreenEnabled", false)) {
            startActivity(Intent(this, LockScreenActivity::class.java))
        }
        // Cleared on every call, so every later call checks the lock preference again.
        skipLockCheck = false
    }

    override fun onBackPressed() {
        // A back press is swallowed by any other fragment and by a TACFragment whose exitAllowed
        // is still false; TACFragment sets that flag only after a successful accept.
        val currentFragment = navigator?.currentFrag
        if (currentFragment is TACFragment) {
            if (currentFragment.exitAllowed) {
                super.onBackPressed()
            }
        }
    }

    private fun createTacFragment(): Fragment {
        return TACFragment.Factory.newInstance(true)
    }

}

package de.galdaren.ixdaren.tac

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.base.BaseActivity
import app.prefs.AppPreferences
import app.ui.ScreenNavigator
import app.ui.SnackbarHelper
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import d6.a_2
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.login.LockScreenActivity
import de.ixdaren.myrbox.R

class TACActivity : BaseActivity() {

    lateinit var preferences: AppPreferences

    @BindView
    lateinit var toolbar: Toolbar

    @BindView
    lateinit var coordinator: CoordinatorLayout

    /**
     * Set in onCreate so the first clearResumeRefresh right after creation skips the lock screen.
     * Every later call checks the preference.
     */
    private var skipLockCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        skipLockCheck = true
        MainApplication.getInstance().getAppComponent().inject(this)

        setContentView(R.layout.activity_tac)
        ButterKnife.bind(this)
        setSupportActionBar(toolbar)
        setExitConfirmEnabled(false)

        // Title and snackbar requests from fragments are routed into this activity's toolbar and
        // coordinator.
        ScreenNavigator.setTitleListener { title -> supportActionBar?.title = title }
        // Only text and duration are used here; the action text and callback are not attached to
        // the snackbar.
        SnackbarHelper.setSnackbarListener { text, duration, actionText, action -> Snackbar.make(coordinator, text, duration).show() }

        navigator = a_2.q(savedInstanceState, supportFragmentManager, R.id.content_view)
                .l({ this.createTacFragment() }, 1)
                .k()
    }

    override fun clearResumeRefresh() {
        super.clearResumeRefresh()
        // The lock screen is not shown right after the activity was created
        if (!skipLockCheck && preferences.getBoolean("IsLockScreenEnabled", false)) {
            startActivity(Intent(this, LockScreenActivity::class.java))
        }
        // Reset after the first check so later resumes show the lock screen if it is enabled.
        skipLockCheck = false
    }

    /**
     * Back is swallowed unless the current fragment is a TACFragment that has set exitAllowed.
     * This keeps the user on the terms screen until they accept.
     */
    override fun onBackPressed() {
        val currentFragment = navigator?.j()
        if (currentFragment is TACFragment) {
            if ((currentFragment as TACFragment).exitAllowed) {
                super.onBackPressed()
            }
        }
    }

    /**
     * Passes true so the fragment shows the accept and logout controls.
     */
    private fun createTacFragment(): Fragment {
        return TACFragment.Factory.newInstance(true)
    }

}

/*
 * Hosts the lock screen as the single root fragment of a FragNavController. It keeps the user
 * there until LockScreenFragment reports itself unlocked.
 */
package de.galdaren.ixdaren.login

import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import app.base.BaseActivity
import de.ixdaren.myrbox.R
import com.ncapdevi.fragnav.FragNavController

class LockScreenActivity : BaseActivity() {

    private fun createLockScreenFragment(): Fragment = LockScreenFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and insecure displays while the password
        // is on screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        exitConfirmEnabled = false
        setContentView(R.layout.activity_start)

        navigator = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.content_view)
                .rootFragmentListener({ _ -> createLockScreenFragment() }, 1)
                .build()
    }

    /**
     * Back presses are swallowed while locked. unlock() itself calls onBackPressed, and that call
     * then reaches super.
     */
    override fun onBackPressed() {
        val fragment = navigator?.currentFrag
        if (fragment is LockScreenFragment && fragment.isUnlocked) {
            super.onBackPressed()
        }
    }
}

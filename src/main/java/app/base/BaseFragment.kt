/*
 * Base fragment that receives the backend client, API and preferences by injection and exposes
 * hooks that the hosting activity and its own lifecycle read. BaseActivity queries canNavigateBack
 * and transactionOptions on back presses, while onAttach and onResume set action bar visibility
 * from hidesActionBar. When usesToolbarTheming is true, resume paints the status bar and action
 * bar in the detail toolbar colour, and pause puts colorPrimary back.
 */
package app.base

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.Menu
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import client.BackendClient
import com.ncapdevi.fragnav.FragNavTransactionOptions
import de.galdaren.ixdaren.network.API
import de.ixdaren.myrbox.R
import navigation.Navigator
import settings.AppPreferences
import javax.inject.Inject

abstract class BaseFragment : Fragment() {

    @Inject lateinit var ixdarenClient: BackendClient

    @Inject lateinit var api: API

    @Inject lateinit var preferences: AppPreferences
    /**
     * Captured in onAttach. It stays null when the host is not an AppCompatActivity or has no
     * support action bar, and then only the status bar is recoloured.
     */
    private var actionBar: ActionBar? = null

    open val navigationIconResId: Int
        get() = -1

    /**
     * Returning null makes BaseActivity pop with its own default animations.
     */
    open val transactionOptions: FragNavTransactionOptions?
        get() = null

    open fun usesToolbarTheming(): Boolean = false

    open fun hidesActionBar(): Boolean = false

    open fun isFullscreen(): Boolean = false

    /**
     * Returning false makes a back press on a non-root screen do nothing.
     */
    open fun canNavigateBack(): Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AppCompatActivity) {
            actionBar = context.supportActionBar
        }
        // Repeated in onResume so the visibility is reapplied each time onResume runs, not only on attach.
        Navigator.setActionBarVisible(!hidesActionBar())
    }

    /**
     * Sets the status bar color and, if an action bar is given, its background
     * to the given color resource.
     */
    private fun applyStatusBarColor(actionBar: ActionBar?, colorRes: Int) {
        // Does nothing while the fragment is detached.
        if (activity != null) {
            activity!!.window.statusBarColor = ContextCompat.getColor(activity!!, colorRes)
            if (actionBar != null) {
                val bgColor = ContextCompat.getColor(activity!!, colorRes)
                actionBar.setBackgroundDrawable(ColorDrawable(bgColor))
            }
        }
    }

    override fun onPause() {
        super.onPause()

        if (usesToolbarTheming()) {
            applyStatusBarColor(actionBar, R.color.colorPrimary)
        }
    }

    override fun onResume() {
        super.onResume()

        Navigator.setActionBarVisible(!hidesActionBar())

        // onResume applies the detail toolbar colour, while onPause restores colorPrimary. Both do so only
        // when usesToolbarTheming() is true.
        if (usesToolbarTheming()) {
            applyStatusBarColor(actionBar, R.color.documentDetailToolbarColor)
        }
    }

    /**
     * Only items inside submenus are tinted, and top-level items keep their colours. Calling
     * mutate keeps the filter from reaching other users of the same drawable. The colour lookup
     * needs an attached activity.
     */
    fun tintMenuIcons(menu: Menu) {
        for (i in 0 until menu.size()) {
            val subMenu = menu.getItem(i).subMenu
            if (subMenu != null) {
                for (j in 0 until subMenu.size()) {
                    val item = subMenu.getItem(j)
                    item.icon?.mutate()?.setColorFilter(
                        ContextCompat.getColor(activity!!, R.color.textColorSecondary),
                        PorterDuff.Mode.SRC_IN
                    )
                }
            }
        }
    }

    companion object
}

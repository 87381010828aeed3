/*
 * Routes each launch of the app: with stored login data it hands over to MainActivity at once, and
 * otherwise it calls LogoutHelper.logout and shows a login fragment stack. onCreate injects
 * preferences before isLoggedIn reads them. In the logged-out path it registers global Navigator
 * and SnackbarHelper listeners. These push fragments onto the FragNavController, show snackbars in
 * this activity's coordinator layout and open the main screen when Navigator asks for it.
 * startMainActivity turns the launching intent (view link, single or multiple share, or extras)
 * into MainActivity extras, then finishes this activity.
 */
package de.galdaren.ixdaren

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import app.base.BaseActivity
import de.galdaren.ixdaren.login.LoginFragment
import de.ixdaren.myrbox.R
import javax.inject.Inject
import session.LogoutHelper
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import settings.AppPreferences
import navigation.Navigator
import helpers.SnackbarHelper

class StartActivity : BaseActivity() {
    @Inject
    lateinit var preferences: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // Injection has to run before the isLoggedIn check below, because preferences is lateinit
        // and reading it earlier throws UninitializedPropertyAccessException.
        MainApplication.getInstance().getAppComponent().inject(this)
        if (isLoggedIn) {
            startMainActivity()
        } else {
            LogoutHelper.logout(this, preferences, false)

            fragmentTransactionOptions = FragNavTransactionOptions.newBuilder()
                    .transitionStyle(0)
                    .customAnimations(
                            R.anim.enter_start,
                            0,
                            0,
                            R.anim.pop_exit_start)
                    .build()

            // One root fragment, built by createLoginFragment, and savedInstanceState is passed so
            // the controller can rebuild its stack after the activity is recreated.
            navigator = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.content_view)
                    .rootFragmentListener({ createLoginFragment() }, 1)
                    .build()

            Navigator.setShowFragmentListener { fragment, _ -> navigator?.pushFragment(fragment, fragmentTransactionOptions) }
            SnackbarHelper.setShowSnackbarListener { text, duration, _, _ ->
                Snackbar.make(findViewById<CoordinatorLayout>(R.id.activity_start_coordinator)!!,
                        text,
                        duration).show()
            }

            Navigator.setShowMainListener { startMainActivity() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent matters because startMainActivity reads intent, so without it a login-link or
        // share intent delivered here would be ignored in favour of the first one.
        setIntent(intent)
        if (isLoggedIn) {
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        // Start main activity
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra("AlreadyLoggedIn", true)

        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            // app grants access to document
            val data = intent.data
            // A link only opens a preview when its host equals UrlHost and its path starts with
            // the access-granted prefix; for a path "<prefix>/42" the preview id passed on is
            // "42".
            if (data != null && data.host != null && data.host == getResources().getString(R.string.UrlHost)
                    && data.path != null && data.path!!.startsWith(getString(R.string.PushDocumentAccessGrantedUrlPath))
            ) {
                // open directly document preview
                mainIntent.putExtra("OpenDocumentPreviewId", data.lastPathSegment)
            }
        } else if (intent.action != null && intent.action == Intent.ACTION_SEND) {
            // Receive and handle single document share
            val documents: ArrayList<Uri> = ArrayList()
            // Sources are tried in order: EXTRA_STREAM, then the intent data, then clip data
            // items; if all are empty an empty list is still passed as ShareDocuments.
            val document = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (document != null) {
                documents.add(document)
            } else if (intent.data != null) {
                documents.add(intent.data!!)
            } else {
                documents.addAll(collectClipUris(intent))
            }
            mainIntent.putParcelableArrayListExtra("ShareDocuments", documents)
        } else if (intent.action != null && intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // Receive and handle multiple document share
            mainIntent.putParcelableArrayListExtra("ShareDocuments",
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM))
        } else {
            // Check the extras for a document to preview
            val extras = intent.extras
            if (extras != null) {
                val type = extras.getString("type")
                if (type != null) {
                    // type is parsed with toInt, so a non-numeric value throws
                    // NumberFormatException; only types 1 and 4 pass the id on as a preview id,
                    // any other number adds nothing.
                    when (type.toInt()) {
                        1, 4 -> mainIntent.putExtra("OpenDocumentPreviewId", extras.getString("id"))
                    }
                }
            }
        }

        startActivity(mainIntent)
        // Finishing removes this screen from the back stack, so leaving MainActivity does not
        // return to the login flow.
        finish()
    }

    private fun collectClipUris(intent: Intent): List<Uri> {
        val uris = ArrayList<Uri>()
        val clipData = intent.clipData
        if (clipData != null && clipData.getItemCount() > 0) {
            for (i in 0 until clipData.getItemCount()) {
                val item = clipData.getItemAt(i)
                // Clip items without a URI, such as plain text items, are skipped.
                if (item.getUri() != null) {
                    uris.add(item.getUri())
                }
            }
        }
        return uris
    }

    private fun createLoginFragment(): Fragment {
        return LoginFragment.newInstance()
    }

    private val isLoggedIn: Boolean
        get() {
            // Logged in means Username and Password are both stored, or the OIDC flag is true and
            // a Token is stored; for example, Username alone with the OIDC flag false gives false.
            val isOidcLoggedIn = preferences.getBoolean("IsOidcLogin", false) && preferences.contains("Token")
            return preferences.contains("Username") && preferences.contains("Password") || isOidcLoggedIn
        }

    companion object
}

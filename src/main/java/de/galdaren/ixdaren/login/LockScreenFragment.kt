/*
 * Guards the app behind a stored password, with an optional biometric prompt. The failed-attempt
 * count lives in preferences under PasswordRetryCount, so it survives recreation. Each wrong
 * password increments it, and at five a dialog logs the user out whichever way the dialog is
 * closed. A correct password and a successful biometric check both go through unlock(), which
 * clears the count, marks the fragment unlocked and triggers back navigation. LockScreenActivity
 * reads the unlocked flag before it lets back proceed.
 */
package de.galdaren.ixdaren.login

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import app.base.BaseFragment
import app.util2.KeyboardUtils
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnEditorAction
import butterknife.OnTextChanged
import com.google.android.material.textfield.TextInputLayout
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.ui.DrawableTextInputEditText
import de.ixdaren.myrbox.R
import biometric.BiometricCallback
import biometric.BiometricHelper
import session.LogoutHelper

class LockScreenFragment : BaseFragment(), BiometricCallback {

    companion object {
        fun newInstance() = LockScreenFragment()
    }

    @BindView(R.id.passwordInputLayout)
    lateinit var passwordInputLayout: TextInputLayout

    @BindView(R.id.passwordText)
    lateinit var passwordText: DrawableTextInputEditText

    @BindView(R.id.unlockButton)
    lateinit var unlockButton: Button

    private var failedAttempts = 0
    private var biometricHelper: BiometricHelper? = null
    private var unlocked = false

    val isUnlocked: Boolean
        get() = unlocked

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_lock_screen, container, false)
        ButterKnife.bind(this, root)

        // Restoring the count here means recreating the screen does not reset the attempts already
        // used toward logout.
        failedAttempts = preferences.getInt("PasswordRetryCount", 0)

        biometricHelper = BiometricHelper(activity!!)
        // With biometrics available, the prompt opens once at view creation, and tapping the
        // field's right drawable reopens it. Otherwise the drawable is removed, leaving nothing to
        // tap.
        if (biometricHelper!!.isAvailable()) {

            passwordText.setOnRightDrawableClickListener(this::onUnlockClick)
            showBiometricPrompt()
        } else {
            passwordText.setCompoundDrawables(null, null, null, null)
        }

        return root
    }

    private fun onUnlockClick(view: View?) {
        showBiometricPrompt()
    }

    private fun showBiometricPrompt() {
        if (biometricHelper != null) {
            val description = requireActivity().getString(R.string.ConfirmLoginWithBiometrics)
            biometricHelper!!.authenticate(this, description, this)
        }
    }

    /**
     * Biometric errors reported through the callback appear as the password field's error text.
     */
    override fun showError(message: CharSequence) {
        passwordInputLayout.error = message
    }

    override fun onAuthenticationSucceeded() {
        unlock()
    }

    @OnEditorAction(R.id.passwordText)
    fun onEditorAction(actionId: Int): Boolean {
        // Only the send action validates; returning false for other actions leaves them to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            validatePassword()
            return true
        }
        return false
    }

    @OnTextChanged(R.id.passwordText)
    fun passwordTextChanged() {
        passwordInputLayout.error = null

        // An empty field disables both the unlock button and the visibility toggle, and any
        // earlier error is cleared on every edit.
        val passwordIsEmpty = passwordText.length() == 0
        unlockButton.isEnabled = !passwordIsEmpty
        passwordInputLayout.isPasswordVisibilityToggleEnabled = !passwordIsEmpty

        if (passwordIsEmpty) {
            passwordText.clearText()
        }
    }

    @OnClick(R.id.logoutButton)
    fun showLogoutDialog() {
        activity?.let { LogoutHelper.confirmLogout(it, preferences) }
    }

    @OnClick(R.id.unlockButton)
    fun validatePassword() {
        val password = passwordText.text.toString()
        val validPassword = password == preferences.getString("Password")

        if (validPassword) {
            unlock()
        } else {
            failedAttempts++

            val format = String.format(getString(R.string.RetriesLeft), 5 - failedAttempts)
            val wrongPasswordString = String.format("%s %s", getString(R.string.WrongPassword), format)
            passwordInputLayout.error = wrongPasswordString
            preferences.putInt("PasswordRetryCount", failedAttempts)

            if (failedAttempts >= 5) {
                AlertDialog.Builder(context)
                        .setTitle(R.string.UserWasLoggedOutTitle)
                        .setMessage(R.string.UserWasLoggedOutMessage)
                        .setPositiveButton(R.string.OK, this::onLogoutConfirmed)
                        .setOnCancelListener(this::onLogoutCancelled)
                        .show()
            }
        }
    }

    private fun onLogoutConfirmed(dialog: DialogInterface, which: Int) {
        activity?.let { LogoutHelper.logout(it, preferences) }
    }

    private fun onLogoutCancelled(dialog: DialogInterface) {
        activity?.let { LogoutHelper.logout(it, preferences) }
    }

    private fun unlock() {
        // Removing the stored count gives the next lock a fresh budget of five attempts.
        preferences.remove("PasswordRetryCount")
        unlocked = true

        activity?.let { KeyboardUtils.hideKeyboard(it) }

        // unlocked is set before this call because the activity's onBackPressed checks it before
        // passing the press on.
        activity?.onBackPressed()
    }
}

/*
 * Builds a form in code with an e-mail field and a send button, and sends the address to the
 * backend's password reset. The button stays disabled while a request runs. A zero result code
 * shows a confirmation and closes the screen. Any other code shows the backend's error message on
 * the field, and a failed call shows a general error there.
 */
package de.galdaren.ixdaren.login

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.base.BaseFragment
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.client.exceptions.IxdarenException
import de.ixdaren.myrbox.R
import helpers.SnackbarHelper
import helpers.addToDisposables
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Asks the backend to send a password reset mail to the entered address.
 */
class ForgotPasswordFragment : BaseFragment() {

    lateinit var emailEditText: EditText
    lateinit var sendButton: Button

    companion object {
        fun newInstance() = ForgotPasswordFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // This is 16 dp in pixels, used on all four sides of the form.
        val padding = (16 * resources.displayMetrics.density).toInt()

        emailEditText = EditText(context)
        emailEditText.hint = getString(R.string.EmailAddress)
        emailEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        sendButton = Button(context)
        sendButton.text = getString(R.string.Send)
        sendButton.setOnClickListener { sendResetMail() }

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(emailEditText)
        layout.addView(sendButton)
        return layout
    }

    private fun sendResetMail() {
        // Clears the error of a previous attempt and blocks a second request until this one
        // answers.
        emailEditText.error = null
        sendButton.isEnabled = false

        // The text is sent as typed, with no check here. An empty or malformed address goes to the
        // backend, and any complaint comes back through the result code.
        ixdarenClient.getService().resetPassword(emailEditText.text.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    sendButton.isEnabled = true
                    if (it.code == 0) {
                        SnackbarHelper.show(R.string.ResetPasswordSent)
                        activity?.onBackPressed()
                    } else {
                        emailEditText.error = IxdarenException(it).getErrorMessage(requireContext())
                    }
                }, {
                    sendButton.isEnabled = true
                    emailEditText.error = getString(R.string.ErrorOccurred)
                }).addToDisposables()
    }
}

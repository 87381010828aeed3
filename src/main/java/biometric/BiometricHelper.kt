/*
 * Checks whether biometrics can be used and shows the androidx BiometricPrompt, titled with the
 * app name and with a Cancel button. Both authenticate overloads build the prompt on the main
 * executor, one for an activity host and one for a fragment host. Each wraps the caller's
 * BiometricCallback in an AuthenticationCallback that forwards the prompt's results.
 */
package biometric

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import de.ixdaren.myrbox.R

/**
 * Shows the system biometric prompt and passes its result to a BiometricCallback.
 */
class BiometricHelper(private val context: Context) {

    /**
     * Only BIOMETRIC_SUCCESS counts. Any other answer, such as missing hardware or nothing
     * enrolled, gives false.
     */
    fun isAvailable(): Boolean =
            BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(activity: FragmentActivity, description: String?, callback: BiometricCallback) {
        show(BiometricPrompt(activity, ContextCompat.getMainExecutor(context), createCallback(callback)), description)
    }

    fun authenticate(fragment: Fragment, description: String, callback: BiometricCallback) {
        show(BiometricPrompt(fragment, ContextCompat.getMainExecutor(context), createCallback(callback)), description)
    }

    private fun show(prompt: BiometricPrompt, description: String?) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.app_name))
                .setDescription(description)
                .setNegativeButtonText(context.getString(R.string.Cancel))
                .build()
        // The builder requires a negative button text when device credentials are not allowed,
        // which is why Cancel is set.
        prompt.authenticate(promptInfo)
    }

    private fun createCallback(callback: BiometricCallback) = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            callback.onAuthenticationError(errString)
            // An error reaches the callback twice, first as onAuthenticationError and then as
            // showError, with the same text.
            callback.showError(errString)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            callback.onAuthenticationSucceeded()
        }

        // A rejected attempt, such as an unrecognised finger, is not an error. The prompt stays
        // open and only onBiometricFailed is called.
        override fun onAuthenticationFailed() {
            callback.onBiometricFailed()
        }
    }
}

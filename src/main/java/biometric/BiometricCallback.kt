package biometric

/**
 * Results of a biometric prompt. Each implementer overrides only the members it needs.
 */
interface BiometricCallback {
    fun onAuthenticationError(errString: CharSequence) {}

    fun onAuthenticationSucceeded() {}

    fun showError(message: CharSequence) {}

    fun onBiometricFailed() {}
}

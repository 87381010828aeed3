/*
 * Routes snackbar requests from any thread to one listener function that an activity sets, passing
 * text, duration, an optional action label and an action. Every show variant ends in post, which
 * calls the listener directly on the main thread or queues the call on the main looper otherwise.
 * Only the last listener set receives requests, and requests made while none is set are dropped.
 */
package helpers

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import de.galdaren.ixdaren.MainApplication

/**
 * Snackbar requests from anywhere in the app, shown by whichever activity set the listener.
 */
object SnackbarHelper {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One slot is shared by both setter names, so a later call replaces the earlier listener.
     */
    private var listener: ((CharSequence, Int, String?, ((View) -> Unit)?) -> Unit)? = null

    @JvmStatic
    fun setShowSnackbarListener(listener: (text: CharSequence, duration: Int, actionText: String?, action: ((View) -> Unit)?) -> Unit) {
        this.listener = listener
    }

    @JvmStatic
    fun setSnackbarListener(listener: (text: CharSequence, duration: Int, actionText: String?, action: ((View) -> Unit)?) -> Unit) {
        this.listener = listener
    }

    @JvmStatic
    fun show(@StringRes messageRes: Int) {
        // The text is resolved through the application instance rather than a caller's context.
        show(MainApplication.getInstance().getString(messageRes))
    }

    @JvmStatic
    fun show(message: String) {
        post(message, Snackbar.LENGTH_LONG, null, null)
    }

    @JvmStatic
    fun showSnackbar(@StringRes messageRes: Int) {
        show(messageRes)
    }

    @JvmStatic
    fun showSnackbar(message: String) {
        show(message)
    }

    @JvmStatic
    fun showError(@StringRes messageRes: Int) {
        show(messageRes)
    }

    @JvmStatic
    fun showError(message: String) {
        show(message)
    }

    @JvmStatic
    fun showAction(message: String, actionText: String, listener: View.OnClickListener) {
        // Adapts the View.OnClickListener to the function type that post and the listener take.
        post(message, Snackbar.LENGTH_LONG, actionText) { listener.onClick(it) }
    }

    @JvmStatic
    fun showWithAction(message: String, actionText: String, action: (View) -> Unit) {
        // Unlike showAction, the duration is indefinite, so the snackbar stays until dismissed or
        // acted on.
        post(message, Snackbar.LENGTH_INDEFINITE, actionText, action)
    }

    /**
     * Calls from other threads (the JavaScript bridge, background providers) are moved to the main
     * looper.
     */
    private fun post(message: String, duration: Int, actionText: String?, action: ((View) -> Unit)?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener?.invoke(message, duration, actionText, action)
        } else {
            // The listener is read when the queued task runs, so one set in between still gets the
            // message.
            mainHandler.post { listener?.invoke(message, duration, actionText, action) }
        }
    }
}

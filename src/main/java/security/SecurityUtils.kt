package security

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest

object SecurityUtils {

    /**
     * SHA-256 of the text as lowercase hex.
     */
    fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Opens the URL in another app; nothing happens when no app can show it.
     */
    fun openExternalUrl(url: String, activity: FragmentActivity) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }
}

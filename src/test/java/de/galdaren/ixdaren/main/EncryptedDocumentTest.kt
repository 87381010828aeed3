/*
 * Drives the encrypted-document preview under Robolectric through three helpers used in a fixed
 * order. encryptedPreview starts the main screen with an intent naming the seeded encrypted
 * document and waits until its encrypted layout shows. passwordDialog presses one of that layout's
 * buttons and waits for the password dialog, and confirm types a password and presses the positive
 * button. The first test class checks the right password for download and external opening, and
 * the dialog's help and cancel buttons. The second class runs three wrong passwords against the
 * same key.
 */
package de.galdaren.ixdaren.main

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBiometricManager
import testutil.settle
import testutil.AppTest
import testutil.MainAreaTest
import testutil.click
import testutil.downloadsCopy
import testutil.shownDialogWith
import testutil.showsText
import testutil.startMain
import testutil.topFragment
import testutil.view
import java.io.File

/** Opens the encrypted seeded document's preview; the main screen has fetched its key by then. */
fun AppTest.encryptedPreview(): MainActivity {
    // The extras type 1 and an id make the main screen open that document's preview, as in the
    // push test of MainScreenTest.
    val main = startMain(Intent().putExtra("type", "1").putExtra("id", "d-secret"))
    waitUntil("encrypted layout") {
        // The wait holds until the preview is on top and its encrypted layout is visible; the
        // button lookups in the tests depend on that layout.
        main.topFragment() is DocumentPreviewFragment && main.view<View>(R.id.encrypted_layout).visibility == View.VISIBLE
    }
    return main
}

/** Presses the button and gives the password dialog that asks for the key's password. */
fun AppTest.passwordDialog(main: MainActivity, button: Int): AlertDialog {
    click(main.view(button))
    waitUntil("password dialog") { shownDialogWith(R.id.passwordInput) != null }
    // The wait's result is not kept, so the dialog is looked up again; the cast fails the test if
    // it is not a platform AlertDialog.
    return shownDialogWith(R.id.passwordInput) as AlertDialog
}

fun AppTest.confirm(dialog: AlertDialog, password: String) {
    dialog.findViewById<EditText>(R.id.passwordInput)!!.setText(password)
    click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
}

@RunWith(RobolectricTestRunner::class)
class EncryptedDocumentTest : MainAreaTest() {

    @Test
    fun rightPasswordDownloadsTheServedBytesAndKeepsThePassword() {
        val main = encryptedPreview()
        // Biometrics are reported available before the dialog is built; the test then expects the
        // keep-password checkbox to be shown.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The copy is read after the download and must equal the backend's raw bytes for d-secret.
        val saved = main.downloadsCopy()

        val dialog = passwordDialog(main, R.id.button_download)
        val keep = dialog.findViewById<CheckBox>(R.id.keepPasswordCheckBox)!!
        assertTrue(keep.isShown)
        click(keep)
        confirm(dialog, "katze-minka")
        waitUntil("downloaded") { main.showsText(app.getString(R.string.DocumentDownloaded)) }
        assertFalse(dialog.isShowing)
        assertArrayEquals(backend.fileBytes("d-secret", "raw"), saved.toByteArray())
        // After the checkbox was ticked, the kept password is stored under the key id k-1, not the
        // document id.
        assertEquals("katze-minka", prefs().getString("DocumentKeyPrefix_k-1", null))

        // A later download offers the kept password (through the fingerprint prompt).
        File(app.filesDir, "d-secret_0").delete()
        val again = passwordDialog(main, R.id.button_download)
        assertTrue(again.findViewById<CheckBox>(R.id.keepPasswordCheckBox)!!.isChecked)
    }

    @Test
    fun openOnTheEncryptedLayoutOpensTheDocumentExternally() {
        val main = encryptedPreview()
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.Main")
        // Registers an activity that accepts ACTION_VIEW for any data type, so the external open
        // has something to start.
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(viewer) }.addIntentFilterForActivity(viewer,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        confirm(passwordDialog(main, R.id.encrypted_open_external_button), "katze-minka")
        waitUntil("viewer started") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
    }

    @Test
    fun helpOpensTheGuideAndCancelEndsWithoutSnackbar() {
        val main = encryptedPreview()
        val dialog = passwordDialog(main, R.id.button_edit_external)
        // The neutral button starts the help page as a VIEW intent and leaves the dialog open for
        // the negative button below.
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
        val help = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(app.getString(R.string.ForgotEncryptionPasswordHelpUrl), help.dataString)

        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        waitUntil("dialogs closed") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // The pause and settle give any late background result time to reach the screen, so the
        // checks below do not pass merely because nothing has run yet.
        Thread.sleep(200)
        settle()
        assertFalse(main.showsText(app.getString(R.string.ErrorOccurred)))
        assertNull(nextStarted())
        // Cancelling must leave no local copy of the document.
        assertFalse(File(app.filesDir, "d-secret_0").exists())
    }
}

/** Its own stand-in, as the stand-in locks the key for good after its third miss. */
@RunWith(RobolectricTestRunner::class)
class EncryptedDocumentLockTest : MainAreaTest() {

    @Test
    fun wrongPasswordShowsWrongPasswordAndTooManyShowTooOften() {
        val main = encryptedPreview()
        val dialog = passwordDialog(main, R.id.button_download)
        val layout = dialog.findViewById<TextInputLayout>(R.id.passwordInputLayout)!!
        for (wrong in listOf("hund", "maus")) {
            confirm(dialog, wrong) // typing clears the last error
            waitUntil("wrong password") { layout.error == app.getString(R.string.WrongPassword) }
        }
        // The third miss gives the too-often error instead of the wrong-password one, and the
        // dialog stays open.
        confirm(dialog, "katze")
        waitUntil("too often") { layout.error == app.getString(R.string.EncryptionPasswordWrongTooOften) }
        assertTrue(dialog.isShowing)
    }
}

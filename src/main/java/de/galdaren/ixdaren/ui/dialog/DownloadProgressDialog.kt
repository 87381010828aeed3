/*
 * Shows a dialog for one document download that a touch outside does not close. Init inflates and
 * binds the layout, fills in the document's image and name, and progress then arrives through
 * ProgressListener.onProgress. The network Call is handed over later through setCall, and both the
 * Cancel button and any cancel of the dialog cancel that Call. Whether the bar is indeterminate
 * decides which path writes the size text.
 */
package de.galdaren.ixdaren.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import de.galdaren.ixdaren.ui.IxdarenImageView
import de.ixdaren.myrbox.R
import document.Document
import listeners.ProgressListener
import okhttp3.Call
import kotlin.math.pow

/**
 * Progress views are updated only through mainHandler, so onProgress may be called from any
 * thread.
 */
class DownloadProgressDialog(context: Context, document: Document) : AlertDialog(context), ProgressListener {

    @BindView(R.id.infoText)
    lateinit var infoText: TextView
    @BindView(R.id.progressBar)
    lateinit var progressBar: ProgressBar
    @BindView(R.id.progressBarText)
    lateinit var progressBarText: TextView
    @BindView(R.id.image)
    lateinit var image: IxdarenImageView

    private val mainHandler = Handler(Looper.getMainLooper())

    private var call: Call? = null
    private val progressFormat: String

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_download_progress_dialog, LinearLayout(context), false)
        setView(contentView)
        ButterKnife.bind(this, contentView)

        setCanceledOnTouchOutside(false)

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Cancel)) { _, _ -> cancelDownload() }

        progressFormat = context.getString(R.string.DownloadProgress)

        image.setDocument(document)
        infoText.text = String.format(context.getString(R.string.DownloadDocument), document.name)
        // Read once here, so it reflects the bar state set in the layout, since setIndeterminate
        // can only change it afterwards. E.g. size 1,000,000 gives 0.95367 MB, which times 100 is
        // 95.367, rounds to 95 and shows as 0.95.
        if (isIndeterminate()) {
            // size in megabytes, rounded to two decimals
            progressBarText.text = String.format(progressFormat, "0.0", Math.round(document.size / 1024.0.pow(2.0) * 100) / 100.0)
        }

        setOnCancelListener { cancelDownload() }
    }

    /**
     * Does nothing until setCall has stored a Call.
     */
    private fun cancelDownload() {
        call?.cancel()
    }

    /**
     * Updates are dropped while the bar is indeterminate, so the text from init stays; otherwise
     * percent and megabytes are written on the main thread.
     */
    override fun onProgress(percent: Int, currentMb: Double, totalMb: Double) {
        if (!isIndeterminate()) {
            mainHandler.post {
                progressBar.progress = percent
                progressBarText.text = String.format(progressFormat, currentMb, totalMb)
            }
        }
    }

    override fun setCall(call: Call) {
        this.call = call
    }

    fun isIndeterminate(): Boolean {
        return progressBar.isIndeterminate
    }

    fun setIndeterminate(indeterminate: Boolean) {
        progressBar.isIndeterminate = indeterminate
    }
}

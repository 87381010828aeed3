/*
 * Shows one document inside the app and offers download, open-in-other-app and share actions for
 * it. The id and name arrive in the argument bundle. onCreateView starts observing the view
 * model's document, and onViewCreated fetches a fresh copy through ixdarenClient and pushes it
 * into the view model. Each emitted document goes to updateDocument, which draws a preview by
 * previewType once per resume. Files are cached per sid and FileVariant: each action uses the
 * cached DEFAULT file when it exists, shows NoInternetDialog when offline, and otherwise downloads
 * first behind a DownloadProgressDialog. Rx results are observed on the main thread, and their
 * subscriptions go into Disposables.
 */
package de.galdaren.ixdaren.document.detail

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager.ACTION_VIEW_DOWNLOADS
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.base.BaseFragment
import app.docs.types.ApiError
import app.docs.types.DocumentViewType
import app.docs.types.FileVariant
import app.util2.ViewUtils.setVisible
import databinding.DocumentPreviewBinding
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.tbruyelle.rxpermissions2.RxPermissions
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.client.exceptions.IxdarenException
import de.galdaren.ixdaren.provider.ShareFileProvider
import de.galdaren.ixdaren.ui.dialog.DownloadProgressDialog
import de.ixdaren.myrbox.R
import document.Document
import io.reactivex.android.schedulers.AndroidSchedulers
import dialog.NoInternetDialog
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import storage.MediaStoreSaver
import helpers.Disposables
import navigation.Navigator
import helpers.SnackbarHelper

class DocumentPreviewFragment : BaseFragment() {

    /**
     * Both factories store the id and name under the keys that onCreate reads back; the two sets of key
     * strings must stay identical.
     */
    companion object Factory {
        /**
         * Uses only the document's id and name; the fragment loads everything else itself.
         */
        fun newInstance(document: Document)
                = newInstance(document.id, document.name)

        fun newInstance(documentId: String, documentName: String): DocumentPreviewFragment {
            val fragment = DocumentPreviewFragment()
            val arguments = Bundle()
            arguments.putString("DocumentIdKey", documentId)
            arguments.putString("DocumentNameKey", documentName)
            fragment.arguments = arguments

            return fragment
        }
    }

    /**
     * Latest document from either the view model or the network fetch. It is null until the first
     * one arrives, and every action returns early while it is null.
     */
    private var document: Document? = null
    /**
     * Set by showDocument and cleared in onPause. The first document delivered after each resume
     * therefore draws the preview again, while later updates only refresh readOnly.
     */
    private var previewStarted: Boolean = false

    /**
     * Assigned only in onCreate when arguments exist, so the fragment must be built through
     * Factory before observeDocument and loadDocument read it.
     */
    private lateinit var documentId: String
    /**
     * Shown as the title until showDocument replaces it with the loaded document's name.
     */
    private var documentName = ""

    private lateinit var binding: DocumentPreviewBinding
    private lateinit var rxPermissions: RxPermissions
    private lateinit var viewModel: DocumentPreviewViewModel

    @BindView(R.id.encrypted_layout) lateinit var encryptedLayout: LinearLayout
    @BindView(R.id.encrypted_open_external_button) lateinit var encryptedOpenExternalButton: Button
    @BindView(R.id.html_preview_layout) lateinit var htmlPreviewLayout: WebView
    @BindView(R.id.no_preview_layout) lateinit var noPreviewLayout: LinearLayout
    @BindView(R.id.pdf_view) lateinit var pdfView: PDFView
    @BindView(R.id.progress_bar) lateinit var progressBar: ProgressBar
    @BindView(R.id.short_cut_layout) lateinit var shortCutLayout: LinearLayout

    override val navigationIconResId get() = R.drawable.ic_vector_arrow_back
    override fun hidesActionBar() = true
    override fun usesToolbarTheming() = true
    /**
     * Captured in onAttach only when the host is an AppCompatActivity. onDetach reads it to see
     * whether the preview left the bar hidden.
     */
    private var actionBar: ActionBar? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AppCompatActivity) {
            actionBar = context.supportActionBar
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
        setHasOptionsMenu(true)

        val args = arguments
        if (args != null) {
            // Missing arguments fall back to empty strings instead of leaving the fields unset.
            documentId = args.getString("DocumentIdKey") ?: ""
            documentName = args.getString("DocumentNameKey") ?: ""
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        binding = DocumentPreviewBinding.inflate(inflater, container, false)
        // Binds the @BindView fields against the data-binding root, so both refer to the same
        // inflated layout. Those fields are usable only after this line.
        ButterKnife.bind(this, binding.root)

        Navigator.setTitle(documentName)
        // Observes through viewLifecycleOwner, so updates stop when this view is destroyed and
        // restart with a new view.
        observeDocument()

        if (activity != null) {
            rxPermissions = RxPermissions(requireActivity())
            // Rounded background tinted with textColorSecondary for the shortcut bar, which
            // toggleFullscreen hides and shows together with the action bar.
            val drawable = GradientDrawable()
            drawable.cornerRadius = resources.getDimension(R.dimen.corner_radius)
            drawable.setColor(ContextCompat.getColor(requireActivity(), R.color.textColorSecondary))
            shortCutLayout.background = drawable
        }
        val icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_vector_https)
        encryptedOpenExternalButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)

        return binding.root
    }

    /**
     * Saves a copy to shared storage. It reuses the cached DEFAULT file when present; otherwise it
     * warns when offline or downloads the file first and then saves it.
     */
    @OnClick(R.id.button_download)
    internal fun download() {
        if (activity == null) {
            return
        }
        val document = this.document ?: return
        val fullFile = FileVariant.DEFAULT.resolveFile(requireActivity(), document.sid)
        if (fullFile.exists()) {
            saveDocument(document, fullFile)
        } else if (!ixdarenClient.isOnline(requireActivity())) {
            NoInternetDialog(requireActivity()).show()
        } else {
            downloadDocument(document, fullFile)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // A null actionBar makes this comparison false. If the preview left the bar hidden, one
        // toggle brings the action bar, the shortcut bar and the system bars back before leaving.
        if (actionBar?.isShowing == false) {
            toggleFullscreen()
        }
    }

    override fun onPause() {
        super.onPause()
        previewStarted = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_document_preview, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_more) {
            // Returns true without opening anything while no document has arrived yet; the sheet
            // opens on tab index 1.
            var dialog = DocumentDetailBottomSheetFragment.newInstance(this.document ?: return true)
            dialog.setTabIndex(1)
            Navigator.navigateTo(dialog)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @OnClick(R.id.button_details)
    internal fun openDetails() {
        // Passes the field as it is, so this runs even before any document has arrived, with tab
        // index 2.
        Navigator.navigateTo(DocumentDetailFragment.newInstance(document, 2))
    }

    /**
     * Opens the document in another app; the edit button and the encrypted layout's button both
     * land here. Download errors go to handleError with the dialog, so a CancellationException
     * only closes the dialog.
     */
    @OnClick(R.id.button_edit_external, R.id.encrypted_open_external_button)
    internal fun openExternal() {
        if (activity == null) {
            return
        }

        val document = this.document ?: return
        val fullFile = FileVariant.DEFAULT.resolveFile(requireActivity(), document.sid)
        if (fullFile.exists()) {
            ShareFileProvider.viewFile(requireActivity(), document)
        } else if (!ixdarenClient.isOnline(requireActivity())) {
            NoInternetDialog(requireActivity()).show()
        } else {
            var progressDialog = DownloadProgressDialog(requireActivity(), document)
            progressDialog.show()
            val observable = ixdarenClient.download(requireActivity(), document, fullFile, progressDialog)
                    .observeOn(AndroidSchedulers.mainThread())
            Disposables.add(
                    observable.subscribe(
                            {
                                progressDialog.dismiss()
                                // Reads the field at completion time, which can be a newer
                                // instance than the local document captured before the download
                                // started.
                                ShareFileProvider.viewFile(requireActivity(), this.document!!)
                            },
                            { throwable -> handleError(throwable, progressDialog) }))
        }
    }

    /**
     * Same three-way choice as openExternal, but it hands the file to a share sheet instead of a
     * viewer.
     */
    @OnClick(R.id.button_send_copy_external)
    internal fun sendCopyExternal() {
        if (activity == null) {
            return
        }

        val document = this.document ?: return
        val fullFile = FileVariant.DEFAULT.resolveFile(requireActivity(), document.sid)
        if (fullFile.exists()) {
            ShareFileProvider.shareFile(requireActivity(), document)
        } else if (!ixdarenClient.isOnline(requireActivity())) {
            NoInternetDialog(requireActivity()).show()
        } else {
            var progressDialog = DownloadProgressDialog(requireActivity(), document)
            progressDialog.show()
            val observable = ixdarenClient.download(requireActivity(), document, fullFile, progressDialog)
                    .observeOn(AndroidSchedulers.mainThread())
            Disposables.add(
                    observable.subscribe(
                            {
                                progressDialog.dismiss()
                                ShareFileProvider.shareFile(requireActivity(), this.document!!)
                            },
                            { throwable -> handleError(throwable, progressDialog) }))
        }
    }

    private fun observeDocument() {
        // Scoped to this fragment, so the same view model instance is kept across configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(DocumentPreviewViewModel::class.java)
        viewModel.getDocument(documentId).observe(
                viewLifecycleOwner,
                Observer { this.updateDocument(it) })
    }

    /**
     * Called for every value the view model emits. A null value clears the field but leaves the
     * current view as it is.
     */
    fun updateDocument(document: Document?) {
        this.document = document
        if (document != null) {
            // readOnly is refreshed on every non-null update, even after the preview has started.
            binding.readOnly = document.readOnly
            if (!this.previewStarted) {
                showDocument(document)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadDocument()
    }

    private fun loadDocument() {
        // Fetched on every view creation, independently of the view-model observation. Errors go
        // to handleError without a dialog.
        val observable = ixdarenClient.fetchDocument(this.documentId).observeOn(AndroidSchedulers.mainThread())
        Disposables.add(
                observable.subscribe(
                        {document ->
                            this.document?.let {
                                // When a document is already held, mergeFrom is called on the
                                // fetched copy with the held one as its argument. Only then does
                                // the fetched copy replace the field.
                                document.document.mergeFrom(it)
                            }
                            viewModel.update(document.document)
                            this.document = document.document
                        },
                        { throwable -> handleError(throwable) }))
    }

    /**
     * Errors go through DismissOnError, which always shows the generic error. This differs from
     * handleError, which stays quiet on CancellationException.
     */
    private fun downloadDocument(document: Document, saveTo: File) {
        var progressDialog = DownloadProgressDialog(requireActivity(), document)
        progressDialog.show()
        val observable = ixdarenClient.download(requireActivity(), document, saveTo, progressDialog)
                .observeOn(AndroidSchedulers.mainThread())
        Disposables.add(
                observable.subscribe(
                        {
                            progressDialog.dismiss()
                            saveDocument(document, saveTo)
                        },
                        DismissOnError(progressDialog)))
    }

    /**
     * Without a dialog, the error comes from the initial fetch or a permission request.
     * DOCUMENT_NOT_FOUND also pops one screen back, API errors show their own message,
     * UnknownHostException is only logged, and anything else shows the generic message. With a
     * dialog, the error comes from a download: the dialog is closed, and only errors other than
     * CancellationException are reported.
     */
    private fun handleError(throwable: Throwable, progressDialog: DownloadProgressDialog? = null) {
        throwable.printStackTrace()
        if (progressDialog == null) {
            if (activity == null) {
                return
            }

            if (throwable is IxdarenException) {
                if (throwable.error == ApiError.DOCUMENT_NOT_FOUND) {
                    Navigator.navigateBack(1)
                }
                SnackbarHelper.showError(throwable.getErrorMessage(requireActivity()))
            } else if (throwable is UnknownHostException) {
                Log.i("DocumentPreviewFragment", "No internet connection available")
            } else {
                SnackbarHelper.showError(requireActivity().getString(R.string.ErrorOccurred))
            }
        } else {
            progressDialog.dismiss()
            // A CancellationException closes the dialog without any snackbar.
            if (throwable !is CancellationException) {
                SnackbarHelper.showError(getString(R.string.ErrorOccurred))
            }
        }
    }

    private fun showDocument(document: Document) {
        // Set before branching, so a preview that later fails is not retried by further updates
        // until the next onPause.
        previewStarted = true

        Navigator.setTitle(document.name)
        // Each preview type selects one layout. PDF renders the full DEFAULT file, and
        // PDF_ONLY_VIEW renders the separate PREVIEW file.
        when (document.previewType) {
            DocumentViewType.PDF -> openPdf(document, FileVariant.DEFAULT)
            DocumentViewType.HTML -> showHtml()
            DocumentViewType.PDF_ONLY_VIEW -> openPdf(document, FileVariant.PREVIEW)
            DocumentViewType.NO_PREVIEW -> showNoPreview()
            DocumentViewType.ENCRYPTED -> showEncrypted()
        }
    }

    private fun openPdf(document: Document, variant: FileVariant) {
        if (activity == null) {
            return
        }
        setVisible(pdfView, true)
        val saveTo = variant.resolveFile(requireActivity(), document.sid)

        if (saveTo.exists()) {
            showPdf(saveTo)
        } else {
            // The DEFAULT file is fetched through download with the activity, and the PREVIEW file
            // through downloadFile. Neither passes a progress listener, so the progress bar stays
            // until showPdf loads the file or showNoPreview replaces it.
            val download = if (variant == FileVariant.DEFAULT)
                    ixdarenClient.download(requireActivity(), document, saveTo, null)
                else
                    ixdarenClient.downloadFile(document, saveTo, null)

            val observable = download.observeOn(AndroidSchedulers.mainThread())
            Disposables.add(
                    observable.subscribe(
                    { showPdf(saveTo) },
                    { _ -> showNoPreview() }))
        }
    }

    private fun saveDocument(document: Document, fromFile: File) {
        // From Android 10 (Q) the file goes through MediaStoreSaver without a permission request.
        // Older versions ask for WRITE_EXTERNAL_STORAGE and pass the answer to SaveOnPermission,
        // whose copy can then fail separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStoreSaver.save(fromFile, requireContext(), document.name, document.mimeType)
            showDownloadedMessage()
        } else {
            val permission = rxPermissions.request(WRITE_EXTERNAL_STORAGE)
            Disposables.add(
                    permission.subscribe(
                            SaveOnPermission(document, fromFile, this),
                            this::handleError))
        }
    }


    /**
     * Internal because SaveOnPermission calls it after copying. The snackbar action opens the
     * system's downloads list.
     */
    internal fun showDownloadedMessage() {
        SnackbarHelper.showAction(
                getString(R.string.DocumentDownloaded),
                getString(R.string.Open),
                View.OnClickListener { _ ->
                    startActivity(Intent(ACTION_VIEW_DOWNLOADS))
                }
        )
    }

    private fun showHtml() {
        setVisible(progressBar, false)
        setVisible(htmlPreviewLayout, true)
        if (activity == null) {
            return
        }

        setVisible(pdfView, true)
        // document!! relies on showDocument having been reached from updateDocument, which stores
        // the field first.
        val saveTo = FileVariant.PREVIEW.resolveFile(requireActivity(), document!!.sid)

        if (saveTo.exists()) {
            loadHtml(saveTo)
        } else {
            val observable = ixdarenClient
                    .download(requireActivity(), document!!, saveTo, null)
                    .observeOn(AndroidSchedulers.mainThread())
            Disposables.add(
                    observable.subscribe(
                    { loadHtml(saveTo) },
                    { _ -> showNoPreview() }))
        }
    }

    private fun loadHtml(saveTo: File) {
        // The buffer is sized to the file length, and its whole content is handed to the WebView
        // as text/html in UTF-8.
        val bytes = ByteArray(saveTo.length().toInt())
        try {
            FileInputStream(saveTo).use { fis -> fis.read(bytes) }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        }
        htmlPreviewLayout.loadData(String(bytes), "text/html", "utf-8")
    }

    private fun showNoPreview() {
        setVisible(progressBar, false)
        setVisible(noPreviewLayout, true)
    }

    private fun showEncrypted() {
        setVisible(progressBar, false)
        setVisible(encryptedLayout, true)
    }

    private fun showPdf(saveTo: File) {
        if (activity == null) {
            return
        }
        val scrollHandle = DefaultScrollHandle(requireActivity(), false).also {
            it.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorForeground))
        }

        // Pages are spaced by 8. A finished load hides the progress bar, a load error switches to
        // the no-preview layout, and each tap toggles fullscreen and is reported as handled.
        pdfView.fromFile(saveTo)
                .enableAnnotationRendering(true)
                .spacing(8)
                .onLoad { _ -> setVisible(progressBar, false) }
                .onError { _ -> showNoPreview() }
                .scrollHandle(scrollHandle)
                .onTap {
                    toggleFullscreen()
                    return@onTap true
                }
                .load()
    }

    /**
     * Each call flips the action bar and the shortcut bar together and XORs six system UI flags,
     * so two calls restore the starting flags. Example: with none of the six set, the first call
     * sets all six and the second clears them again.
     */
    private fun toggleFullscreen() {
        (activity as? AppCompatActivity)?.let {
            it.supportActionBar?.let { actionBar ->
                if (actionBar.isShowing) {
                    actionBar.hide()
                    setVisible(shortCutLayout, false)
                } else {
                    actionBar.show()
                    setVisible(shortCutLayout, true)
                }
            }
            var flags = requireActivity().window.decorView.systemUiVisibility
            flags = flags xor SYSTEM_UI_FLAG_HIDE_NAVIGATION
            flags = flags xor SYSTEM_UI_FLAG_FULLSCREEN
            flags = flags xor SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            flags = flags xor SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            flags = flags xor SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            flags = flags xor SYSTEM_UI_FLAG_LAYOUT_STABLE
            val finalFlags = flags
            // Applied 1 ms later through a Handler on the calling thread's looper rather than
            // immediately.
            Handler().postDelayed({ applySystemUi(finalFlags) }, 1)
        }
    }

    private fun applySystemUi(flags: Int) {
        // The write is skipped when the fragment no longer has an activity, window or decor view
        // by the time the post runs.
        activity?.window?.decorView?.systemUiVisibility = flags
    }
}

package de.galdaren.ixdaren.folder.choose

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.contact.Contact
import app.contact.Recipient
import app.contact.SortOrder
import app.contact.UploadFile
import app.documents.DocumentAdapter
import app.documents.DocumentViewModel
import app.folder.Document
import de.galdaren.ixdaren.MainApplication
import de.ixdaren.myrbox.R
import helpers.Disposables
import helpers.SnackbarHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import listeners.ItemClickListener
import listeners.UploadListener
import navigation.Navigator
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.FileNotFoundException

/**
 * Lists the root folder's sub-folders and the contacts. A tap on a folder lists its sub-folders, a
 * tap on a contact the folders it shares, and back goes up one level. The upload action uploads
 * the shared files into the folder shown and goes back.
 */
class ChooseFolderFragment : BaseFragment() {

    private lateinit var viewModel: DocumentViewModel
    private lateinit var uris: List<Uri>
    private lateinit var adapter: DocumentAdapter
    // The folders and contacts opened, the root folder first; the last one is shown.
    private val levels = ArrayList<Recipient>()

    companion object {
        fun newInstance(uris: ArrayList<Uri>): ChooseFolderFragment {
            val fragment = ChooseFolderFragment()
            val arguments = Bundle()
            arguments.putParcelableArrayList("ShareDocuments", uris)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
        uris = arguments?.getParcelableArrayList<Uri>("ShareDocuments") ?: emptyList()
        viewModel = ViewModelProviders.of(this).get(DocumentViewModel::class.java)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Navigator.setTitle(getString(R.string.ChooseFolder))
        adapter = DocumentAdapter(requireContext(), ItemClickListener { open(it) })
        // The first root folder known is the first level; contacts are listed at the root.
        val rootFolder = viewModel.getRootFolder()
        rootFolder.observe(viewLifecycleOwner, Observer { root ->
            if (root != null) {
                rootFolder.removeObservers(viewLifecycleOwner)
                levels.add(root)
                showListing()
            }
        })
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        return recyclerView
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.detachOwner(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_choose_folder, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // A contact's list is no folder to upload into.
        menu.findItem(R.id.menu_upload)?.isVisible = levels.lastOrNull() is Document
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_upload) {
            (levels.lastOrNull() as? Document)?.let { upload(it) }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back goes up one level; at the root it leaves the chooser.
     */
    override fun canNavigateBack(): Boolean {
        if (levels.size > 1) {
            levels.removeAt(levels.lastIndex)
            showListing()
            return false
        }
        return true
    }

    /**
     * Shows a folder or contact as the next level and fetches its folders: a folder's sub-folders,
     * or the folders a contact shares.
     */
    private fun open(item: Recipient) {
        levels.add(item)
        showListing()
        if (item is Contact) {
            fetch(ixdarenClient.listContactFolders(item.identifier)) { viewModel.moveDocuments(it, item) }
        } else {
            fetch(ixdarenClient.listFolders(item.id)) { viewModel.removeFolders(it) }
        }
    }

    private fun <T> fetch(call: Single<T>, onData: (T) -> Unit) {
        Disposables.add(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onData(it) }, { SnackbarHelper.showError(R.string.ErrorOccurred) }))
    }

    /**
     * Lists the last level from the database: a contact's folders, or a folder's sub-folders (with
     * the contacts at the root). The view model's sources are rebuilt for it.
     */
    private fun showListing() {
        viewModel.detachOwner(this)
        val level = levels.last()
        val listing = if (level is Contact) {
            viewModel.observeListing(null, SortOrder(), level)
        } else {
            viewModel.observeListing(level as Document, SortOrder(), withContacts = true)
        }
        listing.observe(this, Observer { adapter.updateItems(it) })
        activity?.invalidateOptionsMenu()
    }

    /**
     * Every shared file that can be read is uploaded into the folder, one after the other. A file
     * that can't be read shows an error and is left out.
     */
    private fun upload(folder: Document) {
        val uploads = ArrayList<Single<*>>()
        for (uri in uris) {
            val file = try {
                UploadFile(requireContext().contentResolver, uri, requireContext())
            } catch (e: FileNotFoundException) {
                SnackbarHelper.showError(R.string.FileNotReadable)
                continue
            }
            val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("folderId", folder.id)
                    .addFormDataPart("file", file.getFileNameWithExtension(),
                            RequestBody.create(MediaType.parse(file.mimeType), file.openStream().use { it.readBytes() }))
                    .build()
            uploads.add(ixdarenClient.upload(body, file.md5(), object : UploadListener {
                // The upload is not cancelled from this screen, so the call is not kept.
                override fun setCall(call: Call) {
                }

                override fun onFinished() {
                    file.delete()
                }
            }))
        }
        if (uploads.isEmpty()) {
            return
        }
        Disposables.add(Single.concat(uploads)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { },
                        { SnackbarHelper.showError(R.string.ErrorOccurred) },
                        {
                            SnackbarHelper.show(R.string.DocumentsUploaded)
                            Navigator.navigateBack(1)
                        }))
    }
}

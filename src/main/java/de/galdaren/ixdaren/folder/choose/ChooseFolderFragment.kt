package de.galdaren.ixdaren.folder.choose

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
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
 * Lists the root folder's sub-folders and the contacts; picking a folder uploads the shared files
 * into it and goes back.
 */
class ChooseFolderFragment : BaseFragment() {

    private lateinit var viewModel: DocumentViewModel
    private lateinit var uris: List<Uri>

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
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Navigator.setTitle(getString(R.string.ChooseFolder))
        val adapter = DocumentAdapter(requireContext(), ItemClickListener { item ->
            if (item is Document) {
                upload(item)
            }
        })
        // The listing is built once, for the first root folder known; contacts are listed at the
        // root.
        val rootFolder = viewModel.getRootFolder()
        rootFolder.observe(viewLifecycleOwner, Observer { root ->
            if (root != null) {
                rootFolder.removeObservers(viewLifecycleOwner)
                viewModel.observeListing(root, SortOrder(), withContacts = true)
                        .observe(viewLifecycleOwner, Observer { adapter.updateItems(it) })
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

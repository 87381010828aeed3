package de.galdaren.ixdaren.folders

import android.os.Bundle
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.folders.viewmodel.FolderViewModel
import app.folders.viewmodel.RootListAdapter
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.base.IxdarenListFragment
import de.ixdaren.myrbox.R
import helpers.Disposables
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import model.ApiResponse
import model.Profile
import navigation.Navigator
import section.SectionItem

/**
 * The documents root list: favourites, the root folder, its sub-folders, contacts and the storage
 * locations. A refresh loads them from the backend into the database, which the list follows.
 */
class RootFolderFragment : IxdarenListFragment() {

    private lateinit var viewModel: FolderViewModel

    override val adapter by lazy { RootListAdapter(requireContext()) }

    companion object {
        fun newInstance() = RootFolderFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Navigator.setTitle(getString(R.string.MyDocuments))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * getCounts comes first: the view model writes the section bounds into it on every change.
     */
    override fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(FolderViewModel::class.java)
        viewModel.getCounts().observe(viewLifecycleOwner, Observer { showSections(it) })
        viewModel.getItems(this, preferences.get("Profile", Profile::class.java)).observe(viewLifecycleOwner, Observer { items ->
            adapter.itemsSetter = items
            updateListState()
        })
    }

    /**
     * The counts hold where the parts start: 0 favourites, 1 root folder, 3 contacts, 4 storage
     * locations. Favourites, contacts and storage locations get a header when they have rows.
     */
    private fun showSections(counts: SparseIntArray) {
        val sections = ArrayList<SectionItem>()
        if (counts[1] > counts[0]) {
            sections.add(SectionItem(counts[0], getString(R.string.Favorites)))
        }
        if (counts[4] > counts[3]) {
            sections.add(SectionItem(counts[3], getString(R.string.Contacts)))
        }
        sections.add(SectionItem(counts[4], getString(R.string.StorageLocations)))
        sectionAdapter.setItems(sections)
    }

    /**
     * The favourites come first, so the root folder's sub-folders that are favourites are stored as
     * such too: both answers write the same folder rows.
     */
    override fun refreshData() {
        val service = ixdarenClient.getService()
        load(service.getFavoriteFolders("")) { favourites ->
            favourites.folders.forEach { it.isFavorite = true }
            viewModel.updateFolders(favourites.folders)
            val favouriteIds = favourites.folders.map { it.id }
            load(service.getRootFolder()) { root ->
                viewModel.createRootFolder(root)
                load(service.getFolderList(root.id, "")) { list ->
                    list.folders.forEach { it.isFavorite = it.id in favouriteIds }
                    viewModel.moveFolders(list.folders)
                }
            }
        }
        load(service.getContacts()) { viewModel.updateContacts(it) }
        viewModel.refreshLocations(requireContext(), preferences.get("Profile", Profile::class.java))
    }

    /**
     * Passes the data of a successful answer on; any answer ends the refresh indicator.
     */
    private fun <T> load(call: Single<ApiResponse<T>>, onData: (T) -> Unit) {
        Disposables.add(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val data = response.data
                    if (response.code == 0 && data != null) {
                        onData(data)
                    }
                    updateListState()
                }, { updateListState() }))
    }
}

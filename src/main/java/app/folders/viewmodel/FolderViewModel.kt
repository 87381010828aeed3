/*
 * Builds one sectioned list for a folder screen by merging favorite folders, the current root
 * folder as a header, that root's subfolders, shared contacts and three storage locations into a
 * single MediatorLiveData, alongside a SparseIntArray of section boundaries. getCounts must run
 * before any source emits, because rebuildItems dereferences counts unconditionally. getItems
 * wires each source to a handler that stores its list and rebuilds the whole output from every
 * stored list. Writes run in AsyncTasks that diff a requested list against the last loaded one:
 * matches are updated, new entries inserted and leftovers deleted. removeObservers and onCleared
 * detach the sources and null all state, so the next getItems call starts fresh.
 */
package app.folders.viewmodel

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.util.SparseIntArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.base.BaseFragment
import app.contact.Contact
import app.contact.Recipient
import app.contact.SortOrder
import app.docs.types.CornerPosition
import app.docs.types.DocumentsFrom
import app.docs.types.StoragePolicy
import app.folder.Document
import app.folder.RootFolder
import app.folder.StorageLocation
import model.Profile
import app.util.ListUtils
import de.galdaren.ixdaren.room.AppDatabase
import de.ixdaren.myrbox.R
import document.DocumentType

class FolderViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)

    // Data Sources
    private var favoriteFolders: LiveData<List<Document>>? = null
    private var currentFolder: LiveData<Document>? = null
    private var folderList: MutableLiveData<List<Document>>? = null
    private var subFolders: LiveData<List<Document>>? = null
    private var contacts: LiveData<List<Contact>>? = null
    private var locations: MutableLiveData<List<StorageLocation>>? = null

    // Aggregate Data
    private var items: MediatorLiveData<List<Recipient>>? = null
    private var counts: MutableLiveData<SparseIntArray>? = null

    // Internal State
    private var headerItem: Document? = null
    private var folders: List<Document> = ArrayList()
    private var contactItems: List<Recipient> = ArrayList()
    private var locationItems: List<Recipient> = ArrayList()
    private var favorites: List<Document> = ArrayList()

    private val baseIndex: Int
        get() = 0

    /**
     * Section boundaries are cumulative. With 2 favorites, a header and 3 folders, favoritesEnd is
     * 2, headerEnd is 3 and foldersEnd is 6. Locations get no end marker and run to the end of the
     * list.
     */
    private val favoritesEnd: Int
        get() = baseIndex + favorites.size

    private val headerEnd: Int
        get() = favoritesEnd + if (headerItem == null) 0 else 1

    private val foldersEnd: Int
        get() = headerEnd + folders.size

    private val contactsEnd: Int
        get() = foldersEnd + contactItems.size

    val contactsCount: Int
        get() = contactItems.size

    val favoritesCount: Int
        get() = favorites.size

    // region Loaders
    private fun loadFavoriteFolders(): LiveData<List<Document>> {
        if (favoriteFolders == null) {
            favoriteFolders = this.database.contactDao.favoriteFolders
        }
        return favoriteFolders!!
    }

    private fun loadCurrentFolder(): LiveData<Document> {
        if (currentFolder == null) {
            currentFolder = this.database.contactDao.rootFolder
        }
        return currentFolder!!
    }

    private fun loadContacts(): LiveData<List<Contact>> {
        if (contacts == null) {
            contacts = this.database.entryDao.sharedContacts
        }
        return contacts!!
    }

    /**
     * Exposes subfolders through a relay LiveData, because the subfolder query needs the root
     * folder's id, and that id is only known once the root emits.
     */
    private fun loadFolderList(owner: LifecycleOwner): LiveData<List<Document>> {
        if (folderList == null) {
            folderList = MutableLiveData()
            loadCurrentFolder().observe(owner, Observer { document ->
                if (document == null) {
                    return@Observer
                }
                // The query is built only from the first non-null root folder seen. A later change
                // of root does not re-query until resetState clears subFolders.
                if (subFolders == null) {
                    subFolders = database.contactDao.getSubFolders(
                        document.id,
                        SortOrder()
                    )
                    // Observed through the owner rather than the mediator, so results are
                    // forwarded with postValue. A null result becomes an empty list, so
                    // onFoldersLoaded never receives null.
                    subFolders!!.observe(owner, Observer { documents ->
                        folderList!!.postValue(documents ?: emptyList())
                    })
                }
            })
        }
        return folderList!!
    }

    /**
     * Creates the holder once. Each call with both a context and a profile posts a new three-entry
     * list for the recycle bin, offline and audit-proof policies. Otherwise the holder is returned
     * unchanged and, on a first call, stays without a value.
     */
    private fun loadLocations(context: Context?, profile: Profile?): MutableLiveData<List<StorageLocation>> {
        if (locations == null) {
            locations = MutableLiveData()
        }
        if (context != null && profile != null) {
            val newLocations = ArrayList<StorageLocation>()
            newLocations.add(StorageLocation(context,StoragePolicy.RECYCLE_BIN,profile.userId))
            newLocations.add(StorageLocation(context,StoragePolicy.OFFLINE,profile.userId))
            newLocations.add(StorageLocation(context,StoragePolicy.AUDIT_PROOF,profile.userId))
            locations!!.postValue(newLocations)
        }
        return locations!!
    }
    // endregion

    // region MediatorLiveData Handlers
    private fun onFavoritesLoaded(list: List<Document>) {
        setFavorites(list)
    }

    private fun onCurrentFolderLoaded(document: Document?) {
        setHeader(document)
    }

    private fun onFoldersLoaded(documents: List<Document>) {
        setFolders(documents)
    }

    private fun onContactsLoaded(contacts: List<Contact>) {
        setContacts(contacts)
    }

    private fun onLocationsLoaded(locations: List<StorageLocation>) {
        setLocations(locations)
    }
    // endregion

    // region Setters and Logic
    private fun setContacts(list: List<Contact>) {
        contactItems = ArrayList(list)
        rebuildItems()
    }

    private fun setFavorites(list: List<Document>) {
        favorites = ArrayList(list)
        rebuildItems()
    }

    private fun setFolders(list: List<Document>) {
        folders = ArrayList(list)
        rebuildItems()
    }

    private fun setLocations(list: List<StorageLocation>) {
        locationItems = ArrayList(list)
        rebuildItems()
    }

    private fun setHeader(header: Document?) {
        headerItem = header
        rebuildItems()
    }

    /**
     * Rebuilds the entire list on every source change, in a fixed order: favorites, header,
     * folders, contacts, locations. The boundaries written to counts must follow this same order.
     */
    private fun rebuildItems() {
        // Tags favorites with their origin before they are added, so rows in the favorites section
        // can be told apart from the same documents in other sections.
        for (document in favorites) {
            document.documentsFrom = DocumentsFrom.FAVORITES
        }
        val res = ArrayList<Recipient>(ListUtils.copyOf(favorites))

        // The header takes the top corner and the last folder takes the bottom corner, so together
        // they frame the folder block. The header is counted as one row only when it is non-null.
        if (headerItem != null) {
            res.add(headerItem!!)
            headerItem!!.status = CornerPosition.TOP
        }

        if (folders.isNotEmpty()) {
            folders[folders.size - 1].status = CornerPosition.BOTTOM
        }

        res.addAll(folders)
        res.addAll(ListUtils.copyOf(contactItems))
        res.addAll(ListUtils.copyOf(locationItems))

        // Reuses the current SparseIntArray if there is one and overwrites keys 0 to 4 with the
        // boundaries. Both values are set with setValue, which requires the main thread; mediator
        // source callbacks run there.
        val indexes = if (counts!!.value != null) counts!!.value else SparseIntArray()
        indexes?.append(0, baseIndex)
        indexes?.append(1, favoritesEnd)
        indexes?.append(2, headerEnd)
        indexes?.append(3, foldersEnd)
        indexes?.append(4, contactsEnd)
        counts!!.value = indexes

        items!!.value = res
    }
    // endregion

    // region Public API
    fun getItems(owner: BaseFragment, profile:Profile?): MediatorLiveData<List<Recipient>> {
        if (items == null) {
            items = MediatorLiveData()

            items!!.addSource(loadFavoriteFolders()) { onFavoritesLoaded(it) }
            items!!.addSource(loadCurrentFolder()) { onCurrentFolderLoaded(it) }
            items!!.addSource(loadFolderList(owner)) { onFoldersLoaded(it) }
            items!!.addSource(loadContacts()) {onContactsLoaded(it) }
            items!!.addSource(loadLocations(owner.context,profile)) { onLocationsLoaded(it!!) }
        }
        return items!!
    }

    fun getCounts(): MutableLiveData<SparseIntArray> {
        if (counts == null) {
            counts = MutableLiveData()
            counts!!.postValue(SparseIntArray())
        }
        return counts!!
    }

    /**
     * removeSources has to run before resetState, because it reads the source fields that
     * resetState then nulls.
     */
    fun removeObservers(owner: LifecycleOwner) {
        removeSources()
        items?.removeObservers(owner)
        favoriteFolders?.removeObservers(owner)
        currentFolder?.removeObservers(owner)
        folderList?.removeObservers(owner)
        contacts?.removeObservers(owner)
        locations?.removeObservers(owner)
        counts?.removeObservers(owner)
        subFolders?.removeObservers(owner)
        resetState()
    }
    // endregion

    // region Source Management
    private fun removeSources() {
        // Returns early when getItems never ran. Otherwise getItems has set every source field
        // this method reads.
        val data = items ?: return
        data.removeSource(favoriteFolders!!)
        data.removeSource(currentFolder!!)
        data.removeSource(folderList!!)
        data.removeSource(contacts!!)
        data.removeSource(locations!!)
    }

    private fun resetState() {
        favoriteFolders = null
        currentFolder = null
        folderList = null
        contacts = null
        locations = null
        items = null
        subFolders = null
        counts = null
    }
    // endregion

    // region Update Operations
    fun updateContacts(newContacts: List<Contact>) {
        // The last emitted contact list, or null before the first emission, serves as the baseline
        // the task diffs against.
        UpdateContactsTask(database, contacts?.value as MutableList<Contact>?, newContacts).execute()
    }

    fun updateFolders(newFolders: List<Document>) {
        UpdateFoldersTask(database, favoriteFolders?.value as MutableList<Document>?, newFolders).execute()
    }

    fun createRootFolder(rootFolder: RootFolder) {
        // The localized root name is resolved here from the application's resources, before the
        // task starts.
        val rootName = getApplication<Application>().resources.getString(R.string.MyDocuments)
        CreateRootFolderTask(rootName, database, currentFolder?.value, rootFolder).execute()
    }

    /**
     * Re-posts the three storage locations for the given profile; nothing is posted if the profile
     * is null.
     */
    fun refreshLocations(context: Context, profile: Profile?) {
        loadLocations(context, profile)
    }

    /**
     * Diffs against the current subfolder list, whereas updateFolders diffs against the favorites.
     */
    fun moveFolders(folders: List<Document>) {
        UpdateFoldersTask(database, folderList?.value as MutableList<Document>?, folders).execute()
    }
    // endregion

    // region Lifecycle
    override fun onCleared() {
        super.onCleared()
        removeSources()
        resetState()
    }
    // endregion

    // region Async Tasks
    private class UpdateContactsTask(
        private val database: AppDatabase,
        contacts: MutableList<Contact>?,
        private val contactsToSet: List<Contact>
    ) :
        AsyncTask<Void, Void, Void>() {
        private val contacts: MutableList<Contact>

        init {
            this.contacts = contacts ?: ArrayList()
        }

        /**
         * Matches are found with contains, so equality follows Contact.equals. Each match is
         * removed from the baseline list itself, which leaves exactly the entries to delete.
         * Example: baseline [A, B, C] and new [B, D] give an update of B, an insert of D and a
         * deletion of A and C.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            val dao = database.entryDao
            for (contact in contactsToSet) {
                if (contacts.contains(contact)) {
                    contacts.remove(contact)
                    dao.update(contact)
                } else {
                    dao.insert(contact)
                }
            }
            dao.deleteAll(contacts)
            return null
        }
    }

    private class UpdateFoldersTask(
        private val database: AppDatabase,
        folders: MutableList<Document>?,
        private val foldersToSet: List<Document>
    ) :
        AsyncTask<Void, Void, Void>() {
        private val folders: MutableList<Document>

        init {
            this.folders = folders ?: ArrayList()
        }

        /**
         * Runs the same diff as the contacts task but batches updates and inserts. Every folder
         * with a non-empty typeKey also gets a DocumentType row inserted first, whether it is new
         * or existing.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            val dao = database.contactDao
            val updatedItems = ArrayList<Document>()
            val addedItems = ArrayList<Document>()
            for (folder in foldersToSet) {
                val key = folder.typeKey
                if (key != null && key.isNotEmpty()) {
                    database.documentTypeDao.insert(DocumentType(key))
                }
                if (folders.contains(folder)) {
                    folders.remove(folder)
                    updatedItems.add(folder)
                } else {
                    addedItems.add(folder)
                }
            }
            dao.updateAll(updatedItems)
            dao.insertAll(addedItems)
            dao.deleteAll(folders)
            return null
        }
    }

    private class CreateRootFolderTask(
        private val rootName: String,
        private val database: AppDatabase,
        private var rootFolder: Document?,
        private val newFolder: Document
    ) :
        AsyncTask<Void, Void, Void>() {
        /**
         * If an existing root differs from the new folder, it is deleted and the new one is
         * inserted. If the existing root equals the new folder, it is updated. With no existing
         * root, the new folder is inserted. The name is always replaced by the localized root
         * name.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            val dao = database.contactDao
            if (rootFolder != null && rootFolder != newFolder) {
                dao.delete(rootFolder!!)
                rootFolder = null
            }
            newFolder.name = rootName
            val key = newFolder.typeKey
            if (key != null && key.isNotEmpty()) {
                database.documentTypeDao.insert(DocumentType(key))
            }
            if (rootFolder != null) {
                dao.update(newFolder)
            } else {
                dao.insert(newFolder)
            }
            return null
        }
    }
    // endregion
}

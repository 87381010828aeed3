/*
 * Builds one observable list of Recipients from database queries and writes list edits back on
 * background threads. observeListing creates a MediatorLiveData once. It attaches either the
 * subfolder query, plus shared contacts at the top level when asked, or the query for one
 * contact's document summaries. Each time a source emits, its list is stored in folders or
 * contacts, and publishResult rebuilds the combined list. The query LiveData objects are cached in
 * fields until detachOwner detaches and clears them, so observeListing builds fresh sources only
 * after a detach. The remove and move methods compare the caller's lists with the values the
 * queries last emitted.
 */
package app.documents

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.contact.Contact
import app.contact.Recipient
import app.contact.SortOrder
import de.galdaren.ixdaren.folder.choose.ChooseFolderFragment
import de.galdaren.ixdaren.room.AppDatabase
import storage.toContactRecipients
import app.folder.Document
import app.folder.DocumentSummary
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Merges the folders and contacts of a folder listing into one observable list.
 */
class DocumentViewModel(application: Application) : AndroidViewModel(application) {

    private val database: AppDatabase = AppDatabase.getInstance(application)
    /**
     * Filled lazily by getRootFolder and not cleared by detachOwner.
     */
    private var rootFolder: LiveData<Document>? = null
    private var folderSource : LiveData<List<Document>>? = null
    private var contactSource : LiveData<List<Contact>>? = null
    private var documentSource : LiveData<List<DocumentSummary>>? = null
    /**
     * These hold the latest emitted lists and stay null until their source first emits.
     */
    private var folders: ArrayList<Document>? = null
    private var contacts: ArrayList<Contact>? = null
    private var result: MediatorLiveData<List<Recipient>>? = null
    /**
     * Size of the contact list last published; it stays 0 while no contacts source is attached.
     */
    private var contactCount = 0

    private fun applyContacts(items : List<Contact>,sortOrder: SortOrder) {
        contacts = ArrayList(items)
        publishResult(sortOrder)
    }

    private fun applyFolders(items : List<Document>,sortOrder: SortOrder) {
        folders = ArrayList(items)
        publishResult(sortOrder)
    }

    /**
     * Rebuilds the whole list from both caches on every emission. For example, 3 folders and 2
     * contacts give 5 items with the folders first, and before contacts arrive only the folders
     * appear.
     */
    private fun publishResult(sortOrder: SortOrder) {

        val items = mutableListOf<Recipient>()

        folders?.let {

            // Folders are sorted in place by their natural order only when the sort order is
            // disabled; otherwise the order from the query is kept.
            if(!sortOrder.isEnabled)
            {
                it.sort()
            }
            items.addAll(it.toContactRecipients())
        }

        contacts?.let {
            items.addAll(it.toContactRecipients())
            contactCount = it.size
        }

        // Called only from the mediator's source callbacks, which exist only while result is set.
        result!!.value = items

    }

    /**
     * The query is created on the first call and the same LiveData is returned afterwards.
     */
    private fun loadContacts() : LiveData<List<Contact>> {

        if(contactSource == null) {
            contactSource = database.entryDao.getSharedContacts()
        }
        return contactSource!!
    }

    private fun loadFolders(folderId:String,sortOrder: SortOrder) : LiveData<List<Document>> {
        // Created once and reused, so later calls keep the first folder id and sort order until
        // detachOwner resets it.
        if(folderSource == null) {
            folderSource = database.contactDao.getSubFolders(folderId,sortOrder)
        }
        return folderSource!!
    }

    /**
     * Inserts the contacts that are not yet stored and deletes the stored ones left over.
     */
    fun removeContacts(updatedContacts: List<Contact>) {
        // Runs on a new thread, so the caller returns before the database calls finish.
        thread {

            // Works on a copy of the list last emitted by the LiveData. If nothing has loaded, every
            // contact is inserted and none are deleted.
            val source = contactSource?.value?.let { ArrayList(it) }

            val accessDao = database.entryDao

            updatedContacts.forEach {
                // Contacts already stored are left alone and dropped from the copy. For example,
                // stored A, B, C and updated B, D insert D, leave B, and delete A and C.
                if(source != null && source.contains(it)) {
                    source.remove(it)
                }
                else {
                    accessDao.insert(it)
                }
            }

           if(source != null) {
               accessDao.deleteAll(source)
           }

        }
    }

    fun removeFolders(updatedFolders: List<Document>) {

        // Does nothing unless a folder listing has been observed.
        if(folderSource != null) {
            thread {

                // For example, loaded A, B and updated B, C remove B from the copy, insert B and
                // C, and delete A.
                val source = folderSource?.value?.let { ArrayList(it) }

                val documentDao = database.contactDao
                updatedFolders.forEach { item ->
                    source?.remove(item)
                }

                // Every given folder is inserted, and the loaded folders that remain are deleted.
                documentDao.insertAll(updatedFolders)
                source?.let {
                    documentDao.deleteAll(it)
                }
            }
        }

    }

    /**
     * Assigns every given summary to the contact and inserts it; the loaded folders that remain
     * are then written back with updateAll.
     */
    fun moveDocuments(updatedFolders: List<DocumentSummary>, contact: Contact) {
        thread {

            val source = folderSource?.value as MutableList<Document>?

            val documentDao = database.contactDao
            updatedFolders.forEach {
                source?.remove(it)
                it.contactId = contact.identifier
                documentDao.insert(it)

            }
            source?.let {
                documentDao.updateAll(ArrayList(it))
            }
        }
    }

    fun getContactCount() : Int {
        return contactCount
    }

    /**
     * Returns the combined listing, creating its sources on the first call.
     */
    fun observeListing(folder: Document?, sorting: SortOrder,contact: Contact? = null,withContacts:Boolean = false): LiveData<List<Recipient>> {

        // Later calls return the existing mediator and ignore their arguments until detachOwner
        // clears it.
        if(result == null) {

            result =  MediatorLiveData<List<Recipient>>()
            // Without a contact, the folder's subfolders are listed, so folder must not be null
            // here.
            if(contact == null) {

                loadFolders(folder!!.id,sorting).let {source ->
                    result!!.addSource(source) {

                        applyFolders(it,sorting)
                    }
                }

                // Contacts join the listing only at the top level, where the folder has no parent,
                // and only when withContacts is set.
                if(withContacts && folder.parent == null) {
                    loadContacts().let { source ->
                        result!!.addSource(source) {
                            applyContacts(it,sorting)
                        }
                    }
                }
            }
            else {

                // With a contact, the listing shows that contact's document summaries for the
                // folder.
                loadDocuments(folder?.id,contact,sorting).let { source ->
                    result!!.addSource(source) {
                        applyFolders(it,sorting)
                    }
                }
            }

        }
        return result!!
    }

    fun getRootFolder(): LiveData<Document> {
        if(rootFolder == null) {
            rootFolder = database.contactDao.rootFolder
        }
        return rootFolder!!
    }

    /**
     * The sources are removed from the mediator before the fields are nulled, because removeSource
     * needs the same LiveData references. Dropping result makes the next observeListing call build
     * a new mediator.
     */
    fun detachOwner(owner: ChooseFolderFragment) {

        folderSource?.let {
            result?.removeSource(it)
        }

        contactSource?.let {
            result?.removeSource(it)
        }

        documentSource?.let {
            result?.removeSource(it)
        }
        folderSource = null
        contactSource= null
        documentSource = null
        contacts = null
        result?.removeObservers(owner)
        result = null

    }

    /**
     * Same as observeListing without a contact, so no contacts are included.
     */
    fun getListing(folder: Document?, sorting: SortOrder): LiveData<List<Recipient>> {
        return observeListing(folder,sorting)
    }

    private fun loadDocuments(folderId: String?,contact: Contact, sorting: SortOrder): LiveData<List<DocumentSummary>> {
        if(documentSource == null) {
            // A null folder id is replaced by a constant UUID string, so the query always receives
            // an id.
            documentSource = database.contactDao.getSummaries(contact.identifier,folderId ?: UUID(0,0).toString(),sorting)
        }
        return documentSource!!
    }
}

/*
 * Reads contacts from the Room database and saves batches of documents in the background.
 * observeContacts queries only by the keys of the given map. saveDocuments hands a non-empty list
 * to a deprecated AsyncTask, which saves each document in turn.
 */
package app.docs.viewmodel

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.contact.Contact
import de.galdaren.ixdaren.room.AppDatabase
import document.Document
import document.DocumentType

internal class ContactsViewModel(application: Application) : AndroidViewModel(application) {

    private val database: AppDatabase = AppDatabase.getInstance(getApplication())

    fun observeContacts(contactMap: HashMap<String, Int>): LiveData<List<Contact>> {
        return database.contactDao.getByIdList(contactMap.keys)
    }

    fun saveDocuments(documents: List<Document>?) {
        // A null or empty list starts no task.
        if (!documents.isNullOrEmpty()) {
            val task = SaveDocumentsTask(database)
            task.execute(*documents.toTypedArray())
        }
    }

    private class SaveDocumentsTask @Suppress("DEPRECATION") constructor(private val database: AppDatabase) : AsyncTask<Document, Void, Void?>() {
        @Suppress("DEPRECATION")
        override fun doInBackground(vararg documents: Document): Void? {
            val documentDao = database.documentDao
            for (doc in documents) {
                // Ensure the document type exists
                if (database.documentTypeDao.findByAlias(doc.alias) == null) {
                    // Runs first, so that each document's alias has a DocumentType row before the
                    // document itself is written.
                    database.documentTypeDao.insert(DocumentType(doc.alias))
                }

                // Merge with the stored copy, if any
                val existing = documentDao.findById(doc.id)
                if (existing != null) {
                    // Merging happens before the upsert, so the object written back already holds
                    // what mergeFrom took from the stored copy.
                    doc.mergeFrom(existing)
                }

                documentDao.upsert(doc)
            }
            return null
        }
    }
}

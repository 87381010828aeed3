package de.galdaren.ixdaren.document.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.util.startThread
import de.galdaren.ixdaren.room.AppDatabase
import document.Document

/**
 * The stored copy of one document; update stores a fetched document, which getDocument then emits.
 */
class DocumentPreviewViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)

    fun getDocument(id: String): LiveData<Document?> {
        return database.documentDao.observeById(id)
    }

    fun update(document: Document) {
        startThread { database.documentDao.upsert(document) }
    }
}

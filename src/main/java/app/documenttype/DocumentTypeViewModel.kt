package app.documenttype

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.util.startThread
import de.galdaren.ixdaren.room.AppDatabase
import document.DocumentType

/**
 * The stored document types. setDocumentTypes stores the fetched list; documentTypes then emits it.
 */
class DocumentTypeViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)

    val documentTypes: LiveData<List<DocumentType>> = database.documentTypeDao.getAll()

    /**
     * Known ids are updated, unknown ids inserted, on a new thread.
     */
    fun setDocumentTypes(documentTypes: List<DocumentType>) {
        startThread {
            val dao = database.documentTypeDao
            for (type in documentTypes) {
                if (dao.findById(type.id) == null) {
                    dao.insert(type)
                } else {
                    dao.update(type)
                }
            }
        }
    }
}

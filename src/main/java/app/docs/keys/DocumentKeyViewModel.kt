/*
 * Exposes the stored document keys as LiveData and writes imported keys into the Room database on
 * a background thread. For each imported key, the row is updated if its keyId is already stored
 * and inserted otherwise.
 */
package app.docs.keys

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.util.startThread
import de.galdaren.ixdaren.room.AppDatabase
import document.DocumentKey

internal class DocumentKeyViewModel constructor(application: Application) : AndroidViewModel(application) {
  private val database: AppDatabase = AppDatabase.getInstance(application)

  fun observeAllKeys(): LiveData<List<DocumentKey>> {
    return database.documentKeyDao.getAll()
  }

  fun importKeys(documentKeyList: List<DocumentKey>) {
    // Returns at once, because the started Thread is discarded and the caller gets no signal when
    // the sync ends.
    startThread { syncKeys(documentKeyList) }
  }

  private fun syncKeys(documentKeys: List<DocumentKey>) {
    for (key in documentKeys) {
      if (database.documentKeyDao.findById(key.keyId) == null) {
        database.documentKeyDao.insert(key)
      } else {
        database.documentKeyDao.update(key)
      }
    }
  }
}

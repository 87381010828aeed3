package app.document;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import document.Document;

/**
 * Stored copies of documents, keyed by id.
 */
@Dao
public interface EntryDao {

    @Query("SELECT * FROM Document WHERE id = :id")
    Document findById(String id);

    @Query("SELECT * FROM Document WHERE id = :id")
    LiveData<Document> observeById(String id);

    /**
     * Inserts the document, or replaces the stored one with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(Document document);
}

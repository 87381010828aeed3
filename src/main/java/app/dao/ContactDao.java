package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;
import java.util.Set;

import app.contact.Contact;
import app.contact.SortOrder;
import app.folder.Document;
import app.folder.DocumentSummary;

/**
 * Folders (table Folder), folder summaries per contact, and contacts looked up by id.
 */
@Dao
public interface ContactDao {

    @Query("SELECT * FROM Folder WHERE isFavorite = 1 ORDER BY name")
    LiveData<List<Document>> getFavoriteFolders();

    /**
     * The root folder: the one with no parent.
     */
    @Query("SELECT * FROM Folder WHERE parent IS NULL LIMIT 1")
    LiveData<Document> getRootFolder();

    /**
     * The sub-folders of the folder with this id, in the given order.
     */
    default LiveData<List<Document>> getSubFolders(String parentId, SortOrder order) {
        return queryDocuments(new SimpleSQLiteQuery(
                "SELECT * FROM Folder WHERE parent = ?" + orderBy(order), new Object[]{parentId}));
    }

    default LiveData<List<DocumentSummary>> getSummaries(String contactId, String folderId, SortOrder order) {
        return querySummaries(new SimpleSQLiteQuery(
                "SELECT * FROM DocumentSummary WHERE contactId = ? AND parent = ?" + orderBy(order),
                new Object[]{contactId, folderId}));
    }

    @RawQuery(observedEntities = Document.class)
    LiveData<List<Document>> queryDocuments(SupportSQLiteQuery query);

    @RawQuery(observedEntities = DocumentSummary.class)
    LiveData<List<DocumentSummary>> querySummaries(SupportSQLiteQuery query);

    @Query("SELECT * FROM Contact WHERE sid IN (:ids)")
    LiveData<List<Contact>> getByIdList(Set<String> ids);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Document folder);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DocumentSummary summary);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Document> folders);

    @Update
    void update(Document folder);

    @Update
    void updateAll(List<Document> folders);

    @Delete
    void delete(Document folder);

    @Delete
    void deleteAll(List<Document> folders);

    /**
     * " ORDER BY name|created|modified" for an enabled sort order, else nothing. The column comes
     * from SortOrder.toString, never from outside input.
     */
    static String orderBy(SortOrder order) {
        String column = order.toString();
        return order.isEnabled() && !column.isEmpty() ? " ORDER BY " + column : "";
    }
}

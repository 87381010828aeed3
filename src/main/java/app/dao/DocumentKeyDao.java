package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import document.DocumentKey;
import io.reactivex.Single;

@Dao
public interface DocumentKeyDao {

    @Query("SELECT * FROM DocumentKey")
    LiveData<List<DocumentKey>> getAll();

    @Query("SELECT * FROM DocumentKey WHERE keyId = :keyId")
    DocumentKey findById(String keyId);

    @Insert
    void insert(DocumentKey key);

    @Update
    void update(DocumentKey key);

    @Query("SELECT * FROM DocumentKey WHERE checksum = :checksum LIMIT 1")
    DocumentKey findKeyByChecksum(String checksum);

    /**
     * The key for a document checksum; the query runs on subscription, and a checksum with no
     * key ends in an error.
     */
    default Single<DocumentKey> findByChecksum(String checksum) {
        return Single.fromCallable(() -> findKeyByChecksum(checksum));
    }
}

/*
 * Room access to the Contact table despite the DAO's name: it streams the marked contacts and
 * inserts, updates and deletes Contact rows.
 */
package app.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import app.contact.Contact;

/**
 * Contacts that share documents with the user.
 */
@Dao
public interface FolderDao {

    /**
     * Only rows with isMarked = 1 are returned, and the LiveData emits again whenever the Contact
     * table changes.
     */
    @Query("SELECT * FROM Contact WHERE isMarked = 1")
    LiveData<List<Contact>> getSharedContacts();

    /**
     * REPLACE: a contact whose primary key is already stored takes the place of the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Contact contact);

    @Update
    void update(Contact contact);

    @Delete
    void deleteAll(List<Contact> contacts);
}

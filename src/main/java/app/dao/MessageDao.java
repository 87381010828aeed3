package app.dao;

import androidx.room.Dao;

/**
 * No queries yet: nothing in the app calls this DAO.
 */
@Dao
public interface MessageDao {
}

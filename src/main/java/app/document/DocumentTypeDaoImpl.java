/*
 * Maps DocumentType objects to and from the DocumentType table of a Room database, and joins each
 * type with its DocumentAttribute rows. Writes go through insertion and update adapters built once
 * in the constructor, and each write runs in its own transaction. One-shot reads bind an id, read
 * at most the first row and hand the pooled statement back at once. Observable reads return
 * LiveData whose query runs again whenever the invalidation tracker reports a change to the
 * watched tables. The attribute join reads the matching type rows, collects their ids into a map
 * of empty lists, and passes that map to loadAttributes, which fills the lists in place.
 */
package app.document;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import document.DocumentAttribute;
import document.DocumentType;
import relation.DocumentTypeWithAttributes;
import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DocumentTypeDaoImpl implements DocumentTypeDao {
  // Database that every query and transaction runs against; it also supplies the invalidation
  // tracker behind the LiveData methods.
  private final RoomDatabase __db;

  // Built once and reused by insert(); it binds id, typeName and isSystem into the three
  // placeholders of its INSERT.
  private final EntityInsertionAdapter<DocumentType> __insertionAdapterOfDocumentType;

  // Used by update(); this adapter type can also run deletes, but here its query is an UPDATE
  // keyed by id.
  private final EntityDeletionOrUpdateAdapter<DocumentType> __updateAdapterOfDocumentType;

  // Statement that removes every DocumentType row, compiled once and reused across calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DocumentTypeDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDocumentType = new EntityInsertionAdapter<DocumentType>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR IGNORE makes SQLite skip a row that would break a constraint, such as a repeated
        // unique or primary key, instead of throwing, so the stored row stays unchanged and no
        // error is reported.
        return "INSERT OR IGNORE INTO `DocumentType` (`id`,`typeName`,`isSystem`) VALUES (?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final DocumentType entity) {
        // Placeholder order must match the column list above: 1 is id, 2 is typeName, 3 is
        // isSystem. Null strings are bound as SQL NULL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getTypeName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTypeName());
        }
        // The boolean is stored as an integer, 1 for true and 0 for false, and the readers below
        // turn any nonzero value back into true.
        final int _tmp = entity.isSystem() ? 1 : 0;
        statement.bindLong(3, _tmp);
      }
    };
    this.__updateAdapterOfDocumentType = new EntityDeletionOrUpdateAdapter<DocumentType>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint failure undo this statement and throw. The id written and
        // the id matched come from the same getter, so this can never change a row's id, and an
        // entity whose id has no row updates nothing.
        return "UPDATE OR ABORT `DocumentType` SET `id` = ?,`typeName` = ?,`isSystem` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final DocumentType entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getTypeName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTypeName());
        }
        final int _tmp = entity.isSystem() ? 1 : 0;
        statement.bindLong(3, _tmp);
        // Parameter 4 fills the WHERE clause, so the row is found by the entity's current id.
        if (entity.getId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getId());
        }
      }
    };
    // Prepared against this database in the constructor, like the adapters, so the DELETE is
    // compiled once.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM DocumentType";
        return _query;
      }
    };
  }

  // Fills each list in the map, in place, with the DocumentAttribute rows whose documentTypeId
  // equals that list's key. Keys are type ids, and the lists arrive empty from
  // observeWithAttributes. An empty map returns before any query runs.
  private void loadAttributes(
      @NonNull final ArrayMap<String, ArrayList<DocumentAttribute>> _to) {
    final Set<String> _inputSet = _to.keySet();
    if (_inputSet.isEmpty()) {
      return;
    }
    // SQLite limits the number of bound arguments, so large maps are queried in batches of 999
    if (_to.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each batch map holds the same list objects as the outer map, so rows added by the
      // recursive call also appear in _to. With 2500 keys the loop sends batches of 999 and 999,
      // then the remaining 502 after the loop.
      ArrayMap<String, ArrayList<DocumentAttribute>> _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _tmpIndex_1 = 0;
      while (_tmpIndex < _inputSet.size()) {
        final String _tmpKey = _to.keyAt(_tmpIndex);
        _tmpInnerMap.put(_tmpKey, _to.valueAt(_tmpIndex));
        _tmpIndex++;
        _tmpIndex_1++;
        if (_tmpIndex_1 == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadAttributes(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex_1 = 0;
        }
      }
      // Sends the last partial batch. It is skipped when the key count is an exact multiple of the
      // batch size, because the final full batch was already sent inside the loop.
      if (_tmpIndex_1 > 0) {
        loadAttributes(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`documentTypeId`,`name`,`dataType`,`length`,`rows` FROM `DocumentAttribute` WHERE `documentTypeId` IN (");
    final int _inputSize = _inputSet.size();
    // One ? per key, comma separated, so three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Arguments are bound from index 1 in the key set's iteration order, matching the placeholders
    // one for one.
    for (String _item : _inputSet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is found by name. If it is absent, the method returns and every list stays
      // empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "documentTypeId");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions work because the SELECT above names its six columns in exactly this order.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfDocumentTypeId = 1;
      final int _cursorIndexOfName = 2;
      final int _cursorIndexOfDataType = 3;
      final int _cursorIndexOfLength = 4;
      final int _cursorIndexOfRows = 5;
      while (_cursor.moveToNext()) {
        final String _tmpKey_1 = _cursor.getString(_itemKeyIndex);
        // A row whose documentTypeId is not a key in the map is skipped.
        final ArrayList<DocumentAttribute> _tmpRelation = _to.get(_tmpKey_1);
        if (_tmpRelation != null) {
          final DocumentAttribute _item_1;
          final String _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(_cursorIndexOfId);
          }
          final String _tmpDocumentTypeId;
          if (_cursor.isNull(_cursorIndexOfDocumentTypeId)) {
            _tmpDocumentTypeId = null;
          } else {
            _tmpDocumentTypeId = _cursor.getString(_cursorIndexOfDocumentTypeId);
          }
          // The constructor takes only id and documentTypeId, and the remaining fields are set
          // through setters after it.
          _item_1 = new DocumentAttribute(_tmpId,_tmpDocumentTypeId);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          _item_1.setName(_tmpName);
          // dataType, length and rows are read as plain ints with no null check, unlike the string
          // columns above.
          _item_1.setDataType(_cursor.getInt(_cursorIndexOfDataType));
          _item_1.setLength(_cursor.getInt(_cursorIndexOfLength));
          _item_1.setRows(_cursor.getInt(_cursorIndexOfRows));
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closing in finally frees the cursor even when reading a row throws.
      _cursor.close();
    }
  }

  // Every column is mapped with plain string and integer getters, so no type converters are
  // listed.
  @NonNull
  public static List<java.lang.Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final DocumentType type) {
    // Room throws here when called from inside a suspending transaction, which keeps blocking
    // writes and coroutine transactions from mixing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The write commits only when setTransactionSuccessful is reached; if the insert throws,
      // endTransaction rolls it back.
      __insertionAdapterOfDocumentType.insert(type);
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally, so it follows beginTransaction() whether the write succeeded or threw.
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DocumentType type) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds the entity and runs the UPDATE; the adapter in the constructor shows how
      // the row is matched.
      __updateAdapterOfDocumentType.handle(type);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DocumentType findById(final String id) {
    // A null id is bound as NULL, and id = NULL is never true in SQL, so the method then returns
    // null.
    final String _sql = "SELECT * FROM DocumentType WHERE id = ?";
    // The statement comes from a shared pool and goes back to it through release() in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * columns are found by name, so the table's column order does not matter, and a
      // missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
      final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
      final DocumentType _result;
      // Only the first row is read. When no row matches, the result is null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _result = new DocumentType(_tmpId);
        final String _tmpTypeName;
        if (_cursor.isNull(_cursorIndexOfTypeName)) {
          _tmpTypeName = null;
        } else {
          _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
        }
        _result.setTypeName(_tmpTypeName);
        final boolean _tmpIsSystem;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
        _tmpIsSystem = _tmp != 0;
        _result.setSystem(_tmpIsSystem);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DocumentType findByAlias(final String alias) {
    // An alias is stored as the type's id; returns null when no row has it.
    final String _sql = "SELECT * FROM DocumentType WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (alias == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, alias);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
      final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
      final DocumentType _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _result = new DocumentType(_tmpId);
        final String _tmpTypeName;
        if (_cursor.isNull(_cursorIndexOfTypeName)) {
          _tmpTypeName = null;
        } else {
          _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
        }
        _result.setTypeName(_tmpTypeName);
        final boolean _tmpIsSystem;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
        _tmpIsSystem = _tmp != 0;
        _result.setSystem(_tmpIsSystem);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<DocumentType> observeById(final String id) {
    // The id is bound once here, so every run of call() uses the same id for as long as the
    // returned LiveData exists.
    final String _sql = "SELECT * FROM DocumentType WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The query runs again whenever the DocumentType table changes. The false argument means
    // call() is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"DocumentType"}, false, new Callable<DocumentType>() {
      @Override
      public DocumentType call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final DocumentType _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _result = new DocumentType(_tmpId);
            final String _tmpTypeName;
            if (_cursor.isNull(_cursorIndexOfTypeName)) {
              _tmpTypeName = null;
            } else {
              _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
            }
            _result.setTypeName(_tmpTypeName);
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            _result.setSystem(_tmpIsSystem);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // release() waits for finalize rather than running in call(), because the same bound statement is
      // read again every time call() runs.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<DocumentType> observeFirst() {
    // System types come first, then types ordered by typeName, and in SQLite a null typeName sorts
    // before any text. An empty table makes the LiveData hold null.
    final String _sql = "SELECT * FROM DocumentType ORDER BY isSystem DESC, typeName LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"DocumentType"}, false, new Callable<DocumentType>() {
      @Override
      public DocumentType call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final DocumentType _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _result = new DocumentType(_tmpId);
            final String _tmpTypeName;
            if (_cursor.isNull(_cursorIndexOfTypeName)) {
              _tmpTypeName = null;
            } else {
              _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
            }
            _result.setTypeName(_tmpTypeName);
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            _result.setSystem(_tmpIsSystem);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<DocumentType>> getAll() {
    // There is no ORDER BY, so the list comes back in whatever order SQLite returns. An empty
    // table gives an empty list, never null.
    final String _sql = "SELECT * FROM DocumentType";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"DocumentType"}, false, new Callable<List<DocumentType>>() {
      @Override
      public List<DocumentType> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final List<DocumentType> _result = new ArrayList<DocumentType>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DocumentType _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _item = new DocumentType(_tmpId);
            final String _tmpTypeName;
            if (_cursor.isNull(_cursorIndexOfTypeName)) {
              _tmpTypeName = null;
            } else {
              _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
            }
            _item.setTypeName(_tmpTypeName);
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            _item.setSystem(_tmpIsSystem);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<DocumentTypeWithAttributes> observeWithAttributes(final String id) {
    final String _sql = "SELECT * FROM DocumentType WHERE DocumentType.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // Both tables are watched, so adding, changing or removing an attribute also runs call() again
    // and delivers a fresh result.
    return __db.getInvalidationTracker().createLiveData(new String[]{"DocumentAttribute",
        "DocumentType"}, false, new Callable<DocumentTypeWithAttributes>() {
      @Override
      public DocumentTypeWithAttributes call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "typeName");
          final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
          final ArrayMap<String, ArrayList<DocumentAttribute>> _collectionDocumentAttributes = new ArrayMap<String, ArrayList<DocumentAttribute>>();
          // First pass: one empty list per type id. A repeated id reuses the list already in the
          // map.
          while (_cursor.moveToNext()) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfId);
            ArrayList<DocumentAttribute> _tmpRelation = _collectionDocumentAttributes.get(_tmpKey);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<DocumentAttribute>();
              _collectionDocumentAttributes.put(_tmpKey, _tmpRelation);
            }
          }
          // Rewinds the cursor before the second pass, which builds the DocumentType from the
          // first row.
          _cursor.moveToPosition(-1);
          // Runs the extra query against DocumentAttribute and fills the lists created in the
          // first pass.
          loadAttributes(_collectionDocumentAttributes);
          final DocumentTypeWithAttributes _result;
          if (_cursor.moveToFirst()) {
            final DocumentType _tmpDocumentType;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _tmpDocumentType = new DocumentType(_tmpId);
            final String _tmpTypeName;
            if (_cursor.isNull(_cursorIndexOfTypeName)) {
              _tmpTypeName = null;
            } else {
              _tmpTypeName = _cursor.getString(_cursorIndexOfTypeName);
            }
            _tmpDocumentType.setTypeName(_tmpTypeName);
            final boolean _tmpIsSystem;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
            _tmpIsSystem = _tmp != 0;
            _tmpDocumentType.setSystem(_tmpIsSystem);
            // The type's list is fetched again by id. If loadAttributes returned early, the list
            // is present but empty, and a missing entry also becomes an empty list, so the
            // attributes set on the result are never null.
            ArrayList<DocumentAttribute> _tmpAttributesCollection = _collectionDocumentAttributes.get(_cursor.getString(_cursorIndexOfId));
            if (_tmpAttributesCollection == null) {
              _tmpAttributesCollection = new ArrayList<DocumentAttribute>();
            }
            _result = new DocumentTypeWithAttributes(_tmpDocumentType);
            _result.setAttributes(_tmpAttributesCollection);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

/*
 * Carries out the ApiLog reads and writes through Room: the constructor builds four statement
 * adapters once on the given database, and every write method runs its adapter inside its own
 * transaction. Rows are keyed by apiKey for delete, update and lookup. The query maps at most one
 * row back to a new ApiLog. The adapters keep the column lists and binding indexes in step, so a
 * column added to one must be added to every SQL string and bind method together.
 */
package cube.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import cube.data.model.db.ApiLog;

public class ApiLogDao_Impl extends ApiLogDao {
  private final RoomDatabase __db;

  /**
   * Used by save: on a constraint conflict the statement aborts and the insert throws instead of
   * touching the existing row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfApiLog;

  /**
   * Used by saveOrUpdate: on a conflict SQLite deletes the existing row and inserts the new one,
   * so every column is overwritten.
   */
  private final EntityInsertionAdapter __insertionAdapterOfApiLog_1;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfApiLog;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfApiLog;

  public ApiLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApiLog = new EntityInsertionAdapter<ApiLog>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `ApiLog`(`apiKey`,`hashCode`,`lastRequestTimestamp`,`lastResponseTimestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiLog value) {
        // Nullable strings need an explicit bindNull, because bindString does not accept a Java
        // null.
        if (value.apiKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.apiKey);
        }
        if (value.hashCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hashCode);
        }
        // Timestamps are primitive longs, so they are always bound, with 0 when unset.
        stmt.bindLong(3, value.lastRequestTimestamp);
        stmt.bindLong(4, value.lastResponseTimestamp);
      }
    };
    this.__insertionAdapterOfApiLog_1 = new EntityInsertionAdapter<ApiLog>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ApiLog`(`apiKey`,`hashCode`,`lastRequestTimestamp`,`lastResponseTimestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiLog value) {
        if (value.apiKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.apiKey);
        }
        if (value.hashCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hashCode);
        }
        stmt.bindLong(3, value.lastRequestTimestamp);
        stmt.bindLong(4, value.lastResponseTimestamp);
      }
    };
    // Identifies the row only by apiKey, so the other fields of the passed object have no effect
    // on what is deleted.
    this.__deletionAdapterOfApiLog = new EntityDeletionOrUpdateAdapter<ApiLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ApiLog` WHERE `apiKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiLog value) {
        if (value.apiKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.apiKey);
        }
      }
    };
    this.__updateAdapterOfApiLog = new EntityDeletionOrUpdateAdapter<ApiLog>(__db) {
      @Override
      public String createQuery() {
        // Binds five values: the four new column values, then the old apiKey again as the WHERE
        // key in slot 5. Changing apiKey in the object therefore cannot retarget a different row.
        return "UPDATE OR ABORT `ApiLog` SET `apiKey` = ?,`hashCode` = ?,`lastRequestTimestamp` = ?,`lastResponseTimestamp` = ? WHERE `apiKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiLog value) {
        if (value.apiKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.apiKey);
        }
        if (value.hashCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hashCode);
        }
        stmt.bindLong(3, value.lastRequestTimestamp);
        stmt.bindLong(4, value.lastResponseTimestamp);
        // Same value as slot 1; it selects the row to rewrite.
        if (value.apiKey == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.apiKey);
        }
      }
    };
  }

  @Override
  public void save(final ApiLog apiLog) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the work back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfApiLog.insert(apiLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveOrUpdate(final ApiLog apiLog) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfApiLog_1.insert(apiLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ApiLog apiLog) {
    __db.beginTransaction();
    try {
      // If no row has this apiKey, nothing is deleted and no error is raised.
      __deletionAdapterOfApiLog.handle(apiLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ApiLog apiLog) {
    __db.beginTransaction();
    try {
      // An object whose apiKey matches no row changes nothing; use saveOrUpdate when the row may
      // not exist yet.
      __updateAdapterOfApiLog.handle(apiLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ApiLog queryApiLog(final String apiKey) {
    final String _sql = "SELECT * FROM ApiLog WHERE apiKey = ?";
    // Takes a pooled query with one argument slot; it must be released in the finally block below
    // or the pool entry is never returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key yields "apiKey = NULL", which SQL never treats as true, so the method then
    // returns null.
    if (apiKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, apiKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Throws if the result lacks a column, so a table schema that no longer matches fails here
      // instead of silently leaving fields unset.
      final int _cursorIndexOfApiKey = _cursor.getColumnIndexOrThrow("apiKey");
      final int _cursorIndexOfHashCode = _cursor.getColumnIndexOrThrow("hashCode");
      final int _cursorIndexOfLastRequestTimestamp = _cursor.getColumnIndexOrThrow("lastRequestTimestamp");
      final int _cursorIndexOfLastResponseTimestamp = _cursor.getColumnIndexOrThrow("lastResponseTimestamp");
      final ApiLog _result;
      // Only the first row is read; when nothing matches the result is null, so callers must check
      // for it.
      if(_cursor.moveToFirst()) {
        _result = new ApiLog();
        _result.apiKey = _cursor.getString(_cursorIndexOfApiKey);
        _result.hashCode = _cursor.getString(_cursorIndexOfHashCode);
        _result.lastRequestTimestamp = _cursor.getLong(_cursorIndexOfLastRequestTimestamp);
        _result.lastResponseTimestamp = _cursor.getLong(_cursorIndexOfLastResponseTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even if mapping throws, so neither the cursor nor the pooled statement leaks.
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Maps RecentSession objects to and from the RecentSession table through Room. The constructor
 * builds four statement adapters against the same db: two inserts that differ only in conflict
 * handling, a delete keyed on sessionId, and a full-row update keyed on sessionId. Each write
 * method wraps one adapter call in its own transaction. Each query method acquires a pooled
 * RoomSQLiteQuery, binds its arguments, copies every cursor row into a new RecentSession field by
 * field, and then closes the cursor and releases the statement in a finally block.
 */
package cube.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import cube.data.model.db.RecentSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the abstract RecentSessionDao. Every override reads or writes the same twelve columns
 * in one fixed order, so a column added to RecentSession has to be added to each insert and update
 * query, each bind method and each cursor-reading block.
 */
public class RecentSessionDao_Impl extends RecentSessionDao {
  /**
   * Database that owns the transactions and runs every query; all four adapters below are built
   * against this same instance.
   */
  private final RoomDatabase db;

  /**
   * Insert used by save. With OR ABORT, a row that breaks a uniqueness constraint, such as a
   * duplicate key, makes SQLite abort the statement and the insert call throw, so save rolls back
   * instead of overwriting.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecentSession;

  /**
   * Insert used by both saveOrUpdate overloads. OR REPLACE removes any row that conflicts on a
   * unique constraint and writes the new one, so an object whose key is already stored replaces
   * that row in all twelve columns rather than failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecentSession_1;

  /**
   * Deletes by sessionId alone; every other field of the object passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRecentSession;

  /**
   * Overwrites all twelve columns of the row whose sessionId equals the object's own sessionId.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRecentSession;

  /**
   * Builds each adapter once, so every later save, update or delete reuses the same SQL text
   * instead of rebuilding it per call.
   */
  public RecentSessionDao_Impl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfRecentSession = new EntityInsertionAdapter<RecentSession>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `RecentSession`(`sessionId`,`displayName`,`content`,`messageType`,`messageJson`,`messageStatus`,`unreadCount`,`sessionType`,`messageSN`,`time`,`topTime`,`extension`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentSession value) {
        if (value.sessionId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sessionId);
        }
        if (value.displayName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.displayName);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
        if (value.messageType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.messageType);
        }
        if (value.messageJson == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.messageJson);
        }
        // Positions 6 to 11 must keep the same order as messageStatus through topTime in the
        // INSERT column list, or values land in the wrong columns without any error being raised.
        stmt.bindLong(6, value.messageStatus);
        stmt.bindLong(7, value.unreadCount);
        stmt.bindLong(8, value.sessionType);
        stmt.bindLong(9, value.messageSN);
        stmt.bindLong(10, value.time);
        stmt.bindLong(11, value.topTime);
        if (value.extension == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.extension);
        }
      }
    };
    this.__insertionAdapterOfRecentSession_1 = new EntityInsertionAdapter<RecentSession>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `RecentSession`(`sessionId`,`displayName`,`content`,`messageType`,`messageJson`,`messageStatus`,`unreadCount`,`sessionType`,`messageSN`,`time`,`topTime`,`extension`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentSession value) {
        if (value.sessionId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sessionId);
        }
        if (value.displayName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.displayName);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
        if (value.messageType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.messageType);
        }
        if (value.messageJson == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.messageJson);
        }
        stmt.bindLong(6, value.messageStatus);
        stmt.bindLong(7, value.unreadCount);
        stmt.bindLong(8, value.sessionType);
        stmt.bindLong(9, value.messageSN);
        stmt.bindLong(10, value.time);
        stmt.bindLong(11, value.topTime);
        if (value.extension == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.extension);
        }
      }
    };
    this.__deletionAdapterOfRecentSession = new EntityDeletionOrUpdateAdapter<RecentSession>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `RecentSession` WHERE `sessionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentSession value) {
        if (value.sessionId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sessionId);
        }
      }
    };
    this.__updateAdapterOfRecentSession = new EntityDeletionOrUpdateAdapter<RecentSession>(db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `RecentSession` SET `sessionId` = ?,`displayName` = ?,`content` = ?,`messageType` = ?,`messageJson` = ?,`messageStatus` = ?,`unreadCount` = ?,`sessionType` = ?,`messageSN` = ?,`time` = ?,`topTime` = ?,`extension` = ? WHERE `sessionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentSession value) {
        if (value.sessionId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sessionId);
        }
        if (value.displayName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.displayName);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
        if (value.messageType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.messageType);
        }
        if (value.messageJson == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.messageJson);
        }
        stmt.bindLong(6, value.messageStatus);
        stmt.bindLong(7, value.unreadCount);
        stmt.bindLong(8, value.sessionType);
        stmt.bindLong(9, value.messageSN);
        stmt.bindLong(10, value.time);
        stmt.bindLong(11, value.topTime);
        if (value.extension == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.extension);
        }
        // The WHERE value comes from the same field as the SET value at placeholder 1, so this
        // statement cannot move a row to a new sessionId.
        if (value.sessionId == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.sessionId);
        }
      }
    };
  }

  @Override
  public void save(RecentSession recentSession) {
    db.beginTransaction();
    try {
      __insertionAdapterOfRecentSession.insert(recentSession);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void saveOrUpdate(RecentSession recentSession) {
    db.beginTransaction();
    try {
      __insertionAdapterOfRecentSession_1.insert(recentSession);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void saveOrUpdate(List<RecentSession> recentSessions) {
    db.beginTransaction();
    try {
      __insertionAdapterOfRecentSession_1.insert(recentSessions);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(RecentSession recentSession) {
    db.beginTransaction();
    try {
      __deletionAdapterOfRecentSession.handle(recentSession);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(RecentSession recentSession) {
    db.beginTransaction();
    try {
      __updateAdapterOfRecentSession.handle(recentSession);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<RecentSession> findAll() {
    final String _sql = "SELECT * FROM RecentSession order by topTime desc,time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      // Column positions are looked up by name once before the loop. getColumnIndexOrThrow throws
      // if the result lacks any of the twelve columns.
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfMessageType = _cursor.getColumnIndexOrThrow("messageType");
      final int _cursorIndexOfMessageJson = _cursor.getColumnIndexOrThrow("messageJson");
      final int _cursorIndexOfMessageStatus = _cursor.getColumnIndexOrThrow("messageStatus");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
      final int _cursorIndexOfMessageSN = _cursor.getColumnIndexOrThrow("messageSN");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfTopTime = _cursor.getColumnIndexOrThrow("topTime");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("extension");
      // Sizing the list from getCount avoids regrowth while the loop appends one new RecentSession
      // per row.
      final List<RecentSession> _result = new ArrayList<RecentSession>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentSession _item;
        _item = new RecentSession();
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.content = _cursor.getString(_cursorIndexOfContent);
        _item.messageType = _cursor.getString(_cursorIndexOfMessageType);
        _item.messageJson = _cursor.getString(_cursorIndexOfMessageJson);
        _item.messageStatus = _cursor.getInt(_cursorIndexOfMessageStatus);
        _item.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _item.sessionType = _cursor.getInt(_cursorIndexOfSessionType);
        _item.messageSN = _cursor.getLong(_cursorIndexOfMessageSN);
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.topTime = _cursor.getLong(_cursorIndexOfTopTime);
        _item.extension = _cursor.getString(_cursorIndexOfExtension);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally runs even when reading a
      // row throws; the statement must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RecentSession queryRecentSession(String sessionId) {
    final String _sql = "SELECT * FROM RecentSession WHERE sessionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfMessageType = _cursor.getColumnIndexOrThrow("messageType");
      final int _cursorIndexOfMessageJson = _cursor.getColumnIndexOrThrow("messageJson");
      final int _cursorIndexOfMessageStatus = _cursor.getColumnIndexOrThrow("messageStatus");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
      final int _cursorIndexOfMessageSN = _cursor.getColumnIndexOrThrow("messageSN");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfTopTime = _cursor.getColumnIndexOrThrow("topTime");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("extension");
      final RecentSession _result;
      // moveToFirst returns false on an empty result, which selects the null branch; any further
      // matching rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new RecentSession();
        _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _result.content = _cursor.getString(_cursorIndexOfContent);
        _result.messageType = _cursor.getString(_cursorIndexOfMessageType);
        _result.messageJson = _cursor.getString(_cursorIndexOfMessageJson);
        _result.messageStatus = _cursor.getInt(_cursorIndexOfMessageStatus);
        _result.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _result.sessionType = _cursor.getInt(_cursorIndexOfSessionType);
        _result.messageSN = _cursor.getLong(_cursorIndexOfMessageSN);
        _result.time = _cursor.getLong(_cursorIndexOfTime);
        _result.topTime = _cursor.getLong(_cursorIndexOfTopTime);
        _result.extension = _cursor.getString(_cursorIndexOfExtension);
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
  public List<RecentSession> queryRecentSession(List<String> sessionIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from RecentSession where sessionId in (");
    final int _inputSize = sessionIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of ids, and acquire uses it to size the statement's
    // binding slots.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : sessionIds) {
      // A null element binds NULL, which matches no row because a comparison with NULL is never
      // true.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfMessageType = _cursor.getColumnIndexOrThrow("messageType");
      final int _cursorIndexOfMessageJson = _cursor.getColumnIndexOrThrow("messageJson");
      final int _cursorIndexOfMessageStatus = _cursor.getColumnIndexOrThrow("messageStatus");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
      final int _cursorIndexOfMessageSN = _cursor.getColumnIndexOrThrow("messageSN");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfTopTime = _cursor.getColumnIndexOrThrow("topTime");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("extension");
      // Rows are copied field by field exactly as in findAll, so the two mappings must change
      // together.
      final List<RecentSession> _result = new ArrayList<RecentSession>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentSession _item_1;
        _item_1 = new RecentSession();
        _item_1.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item_1.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item_1.content = _cursor.getString(_cursorIndexOfContent);
        _item_1.messageType = _cursor.getString(_cursorIndexOfMessageType);
        _item_1.messageJson = _cursor.getString(_cursorIndexOfMessageJson);
        _item_1.messageStatus = _cursor.getInt(_cursorIndexOfMessageStatus);
        _item_1.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _item_1.sessionType = _cursor.getInt(_cursorIndexOfSessionType);
        _item_1.messageSN = _cursor.getLong(_cursorIndexOfMessageSN);
        _item_1.time = _cursor.getLong(_cursorIndexOfTime);
        _item_1.topTime = _cursor.getLong(_cursorIndexOfTopTime);
        _item_1.extension = _cursor.getString(_cursorIndexOfExtension);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RecentSession> queryRecentSession(long startTime, long endTime) {
    final String _sql = "select * from RecentSession where time > ? and time <= ? order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // startTime fills the strict lower bound and endTime the inclusive upper bound; swapping the
    // arguments returns an empty list rather than throwing.
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfMessageType = _cursor.getColumnIndexOrThrow("messageType");
      final int _cursorIndexOfMessageJson = _cursor.getColumnIndexOrThrow("messageJson");
      final int _cursorIndexOfMessageStatus = _cursor.getColumnIndexOrThrow("messageStatus");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
      final int _cursorIndexOfMessageSN = _cursor.getColumnIndexOrThrow("messageSN");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfTopTime = _cursor.getColumnIndexOrThrow("topTime");
      final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("extension");
      final List<RecentSession> _result = new ArrayList<RecentSession>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecentSession _item;
        _item = new RecentSession();
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.content = _cursor.getString(_cursorIndexOfContent);
        _item.messageType = _cursor.getString(_cursorIndexOfMessageType);
        _item.messageJson = _cursor.getString(_cursorIndexOfMessageJson);
        _item.messageStatus = _cursor.getInt(_cursorIndexOfMessageStatus);
        _item.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _item.sessionType = _cursor.getInt(_cursorIndexOfSessionType);
        _item.messageSN = _cursor.getLong(_cursorIndexOfMessageSN);
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.topTime = _cursor.getLong(_cursorIndexOfTopTime);
        _item.extension = _cursor.getString(_cursorIndexOfExtension);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a row read fails, so the pooled statement always returns to its pool.
      _cursor.close();
      _statement.release();
    }
  }
}

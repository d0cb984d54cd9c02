/*
 * Stores Message rows in an SQLite table named Message through Room, and reads them back as
 * Message objects or as lightweight sn/timestamp pairs. The constructor builds four statement
 * adapters that share the one RoomDatabase: an insert that aborts on conflict, an insert that
 * replaces on conflict, a delete matched by sn and an update matched by sn. Every write method
 * wraps a single adapter call in a transaction. Every read method binds its arguments to a pooled
 * RoomSQLiteQuery, copies each cursor row into a new object, and closes the cursor and releases
 * the statement in a finally block. Boolean fields are written as 1 or 0 and read back as true for
 * any nonzero value.
 */
package cube.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import cube.data.model.db.Message;
import cube.data.model.reponse.MessageSnListData;
import cube.service.message.model.MessageSyncData;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter fields below are raw EntityInsertionAdapter and EntityDeletionOrUpdateAdapter types,
 * so calls such as insert(message) on them are unchecked and would otherwise raise warnings.
 */
@SuppressWarnings("unchecked")
public class MessageDao_Impl extends MessageDao {
  /**
   * Database shared by the four adapters and by every query method; transactions begin and end on
   * it and every cursor is opened through it.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter with the OR ABORT conflict clause, used only by save. A row that breaks a table
   * constraint makes the insert throw, and save then ends its transaction without marking it
   * successful, so the insert is rolled back.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessage;

  /**
   * Insert adapter with the OR REPLACE conflict clause, used by both saveOrUpdate overloads. When
   * the new row conflicts with an existing one, SQLite removes the old row and inserts the new
   * one, so the stored message is overwritten instead of an error being raised.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessage_1;

  /**
   * Delete adapter that matches rows by sn alone; every other field of the Message passed in is
   * ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessage;

  /**
   * Update adapter that finds the row by sn and rewrites all thirteen columns from the Message
   * passed in.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMessage;

  /**
   * The adapters keep a reference to the same database so their statements run inside the
   * transactions opened by the write methods below.
   */
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the order of the thirteen placeholders, and bind below fills them
        // by position 1 to 13. A column added or moved here needs the same change in bind, or
        // values land in the wrong columns.
        return "INSERT OR ABORT INTO `Message`(`sn`,`type`,`sender`,`receiver`,`groupId`,`sendTimestamp`,`timestamp`,`json`,`status`,`receipted`,`anonymous`,`recalled`,`direction`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Bind positions are 1-based. sn is a primitive long, so it is bound directly with no null
        // check.
        stmt.bindLong(1, value.sn);
        // Each nullable String field is tested first, so a null field is stored as SQL NULL
        // through bindNull instead of being passed to bindString.
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        if (value.sender == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sender);
        }
        if (value.receiver == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.receiver);
        }
        if (value.groupId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.groupId);
        }
        // Both timestamps are primitive longs and are bound as they are.
        stmt.bindLong(6, value.sendTimestamp);
        stmt.bindLong(7, value.timestamp);
        if (value.json == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.json);
        }
        // status is bound as a long; queryMessages reads it back with getInt.
        stmt.bindLong(9, value.status);
        final int _tmp;
        // Booleans are stored as 1 for true and 0 for false. The read paths treat any nonzero
        // value as true, and the receipted filters in the queries compare against the same 1 or 0.
        _tmp = value.receipted ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = value.anonymous ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.recalled ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
        // direction is the last column, position 13, and is nullable like the other strings.
        if (value.direction == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.direction);
        }
      }
    };
    this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Same columns and placeholder order as the OR ABORT insert; only the conflict clause
        // differs.
        return "INSERT OR REPLACE INTO `Message`(`sn`,`type`,`sender`,`receiver`,`groupId`,`sendTimestamp`,`timestamp`,`json`,`status`,`receipted`,`anonymous`,`recalled`,`direction`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // This bind repeats the OR ABORT adapter position for position, so both inserts write
        // identical rows. A change to one must be made in the other too.
        stmt.bindLong(1, value.sn);
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        if (value.sender == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sender);
        }
        if (value.receiver == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.receiver);
        }
        if (value.groupId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.groupId);
        }
        stmt.bindLong(6, value.sendTimestamp);
        stmt.bindLong(7, value.timestamp);
        if (value.json == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.json);
        }
        stmt.bindLong(9, value.status);
        final int _tmp;
        _tmp = value.receipted ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = value.anonymous ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.recalled ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
        if (value.direction == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.direction);
        }
      }
    };
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Only sn is bound, so deleting a Message removes whichever row holds that sn, whatever
        // its other fields contain.
        return "DELETE FROM `Message` WHERE `sn` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // The single placeholder is the WHERE key.
        stmt.bindLong(1, value.sn);
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Fourteen placeholders: the thirteen SET values, then the WHERE sn. Because position 1
        // and position 14 both take value.sn, sn is rewritten with the value it was matched by.
        // For a Message with sn 42, 42 is bound at 1 and at 14 and the row keeps sn 42.
        return "UPDATE OR ABORT `Message` SET `sn` = ?,`type` = ?,`sender` = ?,`receiver` = ?,`groupId` = ?,`sendTimestamp` = ?,`timestamp` = ?,`json` = ?,`status` = ?,`receipted` = ?,`anonymous` = ?,`recalled` = ?,`direction` = ? WHERE `sn` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Positions 1 to 13 follow the same order and null handling as the insert adapters.
        stmt.bindLong(1, value.sn);
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        if (value.sender == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sender);
        }
        if (value.receiver == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.receiver);
        }
        if (value.groupId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.groupId);
        }
        stmt.bindLong(6, value.sendTimestamp);
        stmt.bindLong(7, value.timestamp);
        if (value.json == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.json);
        }
        stmt.bindLong(9, value.status);
        final int _tmp;
        _tmp = value.receipted ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1;
        _tmp_1 = value.anonymous ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.recalled ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
        if (value.direction == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.direction);
        }
        // The fourteenth parameter is the WHERE key. Binding value.sn here means the row is
        // located by the object's current sn, so an object whose sn has been changed updates a
        // different row, or no row at all.
        stmt.bindLong(14, value.sn);
      }
    };
  }

  /**
   * Inserts one message with OR ABORT. If insert throws, setTransactionSuccessful is skipped and
   * endTransaction in the finally rolls the transaction back before the exception propagates.
   */
  @Override
  public void save(final Message message) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveOrUpdate(final Message message) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage_1.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or overwrites every message in the list within one transaction. If any insert throws,
   * none of the batch is committed. An empty list commits a transaction that changes nothing.
   */
  @Override
  public void saveOrUpdate(final List<Message> message) {
    __db.beginTransaction();
    try {
      // The list overload of insert runs the same compiled statement once per element, so the
      // whole batch shares one transaction.
      __insertionAdapterOfMessage_1.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose sn equals message.sn. handle returns a count of affected rows, which is
   * discarded, so a missing row is not reported.
   */
  @Override
  public void delete(final Message message) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes one row per list element by sn inside one transaction. A failure on any element rolls
   * back every deletion in the batch.
   */
  @Override
  public void delete(final List<Message> message) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handleMultiple(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the row whose sn equals message.sn. When no row has that sn, nothing changes and no
   * error is raised, because the affected-row count from handle is discarded.
   */
  @Override
  public void update(final Message message) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Loads the message with the given sn, or returns null when no row matches.
   */
  @Override
  public Message queryMessage(final long sn) {
    final String _sql = "SELECT * FROM Message WHERE sn = ?";
    // Acquires a pooled statement sized for one argument. It must be released after the cursor is
    // closed, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sn);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, before any row is read. getColumnIndexOrThrow throws
      // if a column is missing from the result, so the thirteen names here must match the table.
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final Message _result;
      // moveToFirst returns false on an empty result, which is the only path that yields null. If
      // more than one row matched, only the first would be read.
      if(_cursor.moveToFirst()) {
        _result = new Message();
        _result.sn = _cursor.getLong(_cursorIndexOfSn);
        // getString returns null for a NULL column, so nullable fields come back as null rather
        // than as empty strings.
        _result.type = _cursor.getString(_cursorIndexOfType);
        _result.sender = _cursor.getString(_cursorIndexOfSender);
        _result.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _result.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.json = _cursor.getString(_cursorIndexOfJson);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        // Integer flag columns turn into booleans with != 0, the inverse of the 1 or 0 written by
        // the adapters.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceipted);
        _result.receipted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
        _result.anonymous = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecalled);
        _result.recalled = _tmp_2 != 0;
        _result.direction = _cursor.getString(_cursorIndexOfDirection);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, on both the return path
      // and the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads every message whose sn appears in the list. The IN clause gets one placeholder per
   * element: for sns of size 3 the SQL becomes select * from Message where sn in (?,?,?) with
   * three bound arguments. A null list throws at sns.size().
   */
  @Override
  public List<Message> queryMessages(final List<Long> sns) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from Message where sn in (");
    final int _inputSize = sns.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size, since the IN list holds the only placeholders in
    // this query.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Elements are bound in list order from position 1. A null element is bound as NULL, and sn IN
    // (NULL) matches no row, so nulls add nothing to the result.
    for (Long _item : sns) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      // There is no ORDER BY, so rows arrive in whatever order SQLite returns them, not in the
      // order of sns, and sns with no stored row are simply absent. The list is presized to the
      // cursor's row count.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // stops when it returns false.
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.sender = _cursor.getString(_cursorIndexOfSender);
        _item.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.json = _cursor.getString(_cursorIndexOfJson);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceipted);
        _item.receipted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item.anonymous = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecalled);
        _item.recalled = _tmp_2 != 0;
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the messages of one conversation with the given receipted flag and timestamp at or
   * below the bound, newest first. Since AND binds tighter than OR, a row qualifies when it has no
   * groupId and userId is its sender or receiver, or when its groupId equals userId.
   */
  @Override
  public List<Message> queryMessages(final String userId, final long timestamp,
      final boolean receipted) {
    final String _sql = "select * from Message where (groupId is null and ((sender = ? or receiver = ?)) or (groupId is not null and groupId = ?)) and receipted == ? and timestamp <= ? order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    // userId fills the first three placeholders: sender, receiver and groupId. A null userId binds
    // NULL to all three, and comparisons with NULL match no row, so the result is empty.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 4;
    final int _tmp;
    // receipted is passed as 1 or 0 so it compares equal to the stored flag.
    _tmp = receipted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 5;
    // The fifth placeholder is an inclusive upper bound on timestamp: a row stamped exactly at the
    // given timestamp is included.
    _statement.bindLong(_argIndex, timestamp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      // Rows are already sorted by timestamp descending, and this loop keeps that order in the
      // list.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.sender = _cursor.getString(_cursorIndexOfSender);
        _item.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.json = _cursor.getString(_cursorIndexOfJson);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        // The flag temporaries here are numbered from _tmp_1 because _tmp already holds the bound
        // receipted argument above.
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceipted);
        _item.receipted = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item.anonymous = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRecalled);
        _item.recalled = _tmp_3 != 0;
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the messages from one sender that have the given status and a sendTimestamp strictly
   * greater than the bound, in no defined order. The lowercase table name refers to the same
   * Message table, since SQLite matches table names without regard to case.
   */
  @Override
  public List<Message> queryMessages(final String sender, final int status, final long timestamp) {
    final String _sql = "select * from message where sender = ? and status = ? and sendTimestamp > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null sender binds NULL, and sender = NULL matches no row, so a null sender always returns
    // an empty list.
    if (sender == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sender);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, status);
    _argIndex = 3;
    // Strictly greater: a message whose sendTimestamp equals the bound is left out.
    _statement.bindLong(_argIndex, timestamp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.sender = _cursor.getString(_cursorIndexOfSender);
        _item.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.json = _cursor.getString(_cursorIndexOfJson);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceipted);
        _item.receipted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item.anonymous = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecalled);
        _item.recalled = _tmp_2 != 0;
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same conversation filter as the receipted query, restricted to the window where timestamp is
   * above oldest and at most more, newest first. With oldest 100 and more 200, rows stamped 101
   * through 200 qualify, while a row at exactly 100 does not.
   */
  @Override
  public List<Message> queryMessages(final String userId, final long oldest, final long more) {
    final String _sql = "select * from message where (groupId is null and ((sender = ? or receiver = ?)) or (groupId is not null and groupId = ?)) and timestamp > ? and timestamp <= ? order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    // userId fills the sender, receiver and groupId placeholders in turn; a null userId matches
    // nothing.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The window bounds go into positions 4 and 5. If oldest is not below more, the window is
    // empty and no rows return.
    _argIndex = 4;
    _statement.bindLong(_argIndex, oldest);
    _argIndex = 5;
    _statement.bindLong(_argIndex, more);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.sender = _cursor.getString(_cursorIndexOfSender);
        _item.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.json = _cursor.getString(_cursorIndexOfJson);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceipted);
        _item.receipted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item.anonymous = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecalled);
        _item.recalled = _tmp_2 != 0;
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the sn and timestamp of every message in the window above oldest and at most more,
   * across all conversations, newest first, as MessageSn objects.
   */
  @Override
  public List<MessageSnListData.MessageSn> queryMessages(final long oldest, final long more) {
    final String _sql = "select sn, timestamp from message where timestamp > ? and timestamp <= ? order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, oldest);
    _argIndex = 2;
    _statement.bindLong(_argIndex, more);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Only two columns are selected, so only these two indexes are looked up; asking for any
      // other column here would throw.
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final List<MessageSnListData.MessageSn> _result = new ArrayList<MessageSnListData.MessageSn>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageSnListData.MessageSn _item;
        _item = new MessageSnListData.MessageSn();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same windowed sn and timestamp query as the MessageSn overload but fills
   * MessageSyncData.SnsEntity objects. The two SQL strings are identical, so a change to the
   * window rule belongs in both.
   */
  @Override
  public List<MessageSyncData.SnsEntity> queryMessagesForTcp(final long oldest, final long more) {
    final String _sql = "select sn, timestamp from message where timestamp > ? and timestamp <= ? order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, oldest);
    _argIndex = 2;
    _statement.bindLong(_argIndex, more);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final List<MessageSyncData.SnsEntity> _result = new ArrayList<MessageSyncData.SnsEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageSyncData.SnsEntity _item;
        _item = new MessageSyncData.SnsEntity();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the messages of one conversation with the given receipted flag, using the same sender,
   * receiver or groupId match as queryMessages but with no timestamp bound and no ORDER BY.
   */
  @Override
  public List<Message> queryUnreadMessages(final String userId, final boolean receipted) {
    final String _sql = "SELECT * FROM Message where (groupId is null and ((sender = ? or receiver = ?)) or (groupId is not null and groupId = ?)) and receipted == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The fourth placeholder takes receipted as 1 or 0 to match the stored integer flag.
    _argIndex = 4;
    final int _tmp;
    _tmp = receipted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.sender = _cursor.getString(_cursorIndexOfSender);
        _item.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.json = _cursor.getString(_cursorIndexOfJson);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReceipted);
        _item.receipted = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item.anonymous = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRecalled);
        _item.recalled = _tmp_3 != 0;
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts messages with the given receipted flag that either have no groupId and were sent by
   * userId, or belong to group userId and were not sent by owner. With userId g1 and owner me,
   * group g1 messages from anyone but me are counted, along with direct messages whose sender is
   * g1.
   */
  @Override
  public int queryUnreadNumber(final String userId, final String owner, final boolean receipted) {
    final String _sql = "SELECT count(*) FROM Message where (groupId is null and (sender = ?) or (groupId is not null and groupId = ? and sender != ?)) and receipted == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // userId goes into two placeholders, the direct sender and the groupId, while owner takes only
    // the sender exclusion.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 3;
    // A null owner binds NULL, and sender != NULL is never true, so only the direct-message branch
    // can contribute to the count.
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    _argIndex = 4;
    final int _tmp;
    _tmp = receipted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // count(*) produces a single row, read from column 0. The 0 fallback covers a cursor that
      // has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts messages across the whole table with the given receipted flag whose sender differs from
   * owner. Rows with a NULL sender are not counted, since sender != ? is not true for NULL, and a
   * null owner gives a count of 0.
   */
  @Override
  public int queryUnreadNumber(final String owner, final boolean receipted) {
    final String _sql = "SELECT count(*) FROM Message where sender != ? and receipted == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    _argIndex = 2;
    final int _tmp;
    _tmp = receipted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // Same single-row count read as the overload above, with 0 when the cursor has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same IN query as queryMessages(List), apart from the case of the SQL keywords, so it
   * returns the same rows with the same null-element behaviour and no defined order.
   */
  @Override
  public List<Message> queryMessageList(final List<Long> sns) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM Message where sn in (");
    final int _inputSize = sns.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The loop variable is named _item, so the row objects below are named _item_1 to keep the two
    // names apart.
    for (Long _item : sns) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      // Presized to the row count and filled in cursor order, as in the other list queries.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item_1;
        _item_1 = new Message();
        _item_1.sn = _cursor.getLong(_cursorIndexOfSn);
        _item_1.type = _cursor.getString(_cursorIndexOfType);
        _item_1.sender = _cursor.getString(_cursorIndexOfSender);
        _item_1.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item_1.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item_1.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item_1.json = _cursor.getString(_cursorIndexOfJson);
        _item_1.status = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceipted);
        _item_1.receipted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item_1.anonymous = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecalled);
        _item_1.recalled = _tmp_2 != 0;
        _item_1.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads every row in the table, newest timestamp first, with no limit, so the list and the time
   * taken grow with the table size.
   */
  @Override
  public List<Message> findAll() {
    final String _sql = "SELECT * FROM Message order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // There are no arguments, so the statement is acquired with a count of 0 and runs directly.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSender = _cursor.getColumnIndexOrThrow("sender");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("receiver");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
      final int _cursorIndexOfSendTimestamp = _cursor.getColumnIndexOrThrow("sendTimestamp");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfReceipted = _cursor.getColumnIndexOrThrow("receipted");
      final int _cursorIndexOfAnonymous = _cursor.getColumnIndexOrThrow("anonymous");
      final int _cursorIndexOfRecalled = _cursor.getColumnIndexOrThrow("recalled");
      final int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
      // Each row becomes a fresh Message, with the flag columns turned into booleans by the same
      // != 0 rule as the other readers.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.sender = _cursor.getString(_cursorIndexOfSender);
        _item.receiver = _cursor.getString(_cursorIndexOfReceiver);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.sendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.json = _cursor.getString(_cursorIndexOfJson);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReceipted);
        _item.receipted = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
        _item.anonymous = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecalled);
        _item.recalled = _tmp_2 != 0;
        _item.direction = _cursor.getString(_cursorIndexOfDirection);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Supplies the concrete database behind BaseRoomDatabase. It defines the schema of the ApiLog,
 * FileInfo, Message and RecentSession tables, checks an existing file against that schema, and
 * hands out DAOs. createOpenHelper wires a RoomOpenHelper delegate into the SQLite open helper,
 * and the library drives that delegate to create, drop, validate and open the tables. The
 * invalidation tracker watches the same four tables, and clearAllTables empties them in one
 * transaction. Each DAO is created at most once per database object and then reused.
 */
package cube.data.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import cube.data.db.dao.ApiLogDao;
import cube.data.db.dao.ApiLogDao_Impl;
import cube.data.db.dao.FileDao;
import cube.data.db.dao.FileDao_Impl;
import cube.data.db.dao.MessageDao;
import cube.data.db.dao.MessageDao_Impl;
import cube.data.db.dao.RecentSessionDao;
import cube.data.db.dao.RecentSessionDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class BaseRoomDatabase_Impl extends BaseRoomDatabase {
  /**
   * These fields cache the DAO instances. They are volatile so that the unlocked null check in
   * each getter only sees a DAO after it is fully constructed.
   */
  private volatile ApiLogDao _apiLogDao;

  private volatile FileDao _fileDao;

  private volatile MessageDao _messageDao;

  private volatile RecentSessionDao _recentSessionDao;

  /**
   * The library calls this while building the database. The returned helper opens the file named
   * in configuration and routes table creation, opening and schema checks through the delegate
   * below.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the version declared on BaseRoomDatabase. The two hash strings
    // passed after the delegate are compared with the identity stored in an existing file, and a
    // mismatch stops the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Tables are created with IF NOT EXISTS, so running these statements on a file that
        // already has the tables leaves their rows in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ApiLog` (`apiKey` TEXT NOT NULL, `hashCode` TEXT, `lastRequestTimestamp` INTEGER NOT NULL, `lastResponseTimestamp` INTEGER NOT NULL, PRIMARY KEY(`apiKey`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FileInfo` (`fileId` TEXT NOT NULL, `name` TEXT, `progress` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` TEXT, `md5` TEXT, `createTime` INTEGER NOT NULL, `expires` INTEGER NOT NULL, `sn` INTEGER NOT NULL, `permission` INTEGER NOT NULL, `pause` INTEGER NOT NULL, `parentId` TEXT, `url` TEXT, `path` TEXT, `isUpload` INTEGER NOT NULL, `secondUpload` INTEGER NOT NULL, PRIMARY KEY(`fileId`))");
        // Creates a non-unique index on name. Its name must match the index that validateMigration
        // expects for FileInfo exactly, because the validation compares indices by name.
        _db.execSQL("CREATE  INDEX `index_FileInfo_name` ON `FileInfo` (`name`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`sn` INTEGER NOT NULL, `type` TEXT, `sender` TEXT, `receiver` TEXT, `groupId` TEXT, `sendTimestamp` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `json` TEXT, `status` INTEGER NOT NULL, `receipted` INTEGER NOT NULL, `anonymous` INTEGER NOT NULL, `recalled` INTEGER NOT NULL, `direction` TEXT, PRIMARY KEY(`sn`))");
        // Builds a composite index over sender, sendTimestamp and status in that order, so it
        // serves lookups that filter on sender first. The column order must match the list in
        // validateMigration.
        _db.execSQL("CREATE  INDEX `index_Message_sender_sendTimestamp_status` ON `Message` (`sender`, `sendTimestamp`, `status`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RecentSession` (`sessionId` TEXT NOT NULL, `displayName` TEXT, `content` TEXT, `messageType` TEXT, `messageJson` TEXT, `messageStatus` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `sessionType` INTEGER NOT NULL, `messageSN` INTEGER NOT NULL, `time` INTEGER NOT NULL, `topTime` INTEGER NOT NULL, `extension` TEXT, PRIMARY KEY(`sessionId`))");
        // Records the schema identity in the master table so that a later open can compare it with
        // the hash given to RoomOpenHelper. The stored string must equal the first hash argument
        // passed to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a0fd058b65caeee4ada8684716ff9970\")");
      }

      // Drops all four tables so that createAllTables can rebuild them. The library uses this when
      // it recreates the schema instead of migrating it, which throws away every stored row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ApiLog`");
        _db.execSQL("DROP TABLE IF EXISTS `FileInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `Message`");
        _db.execSQL("DROP TABLE IF EXISTS `RecentSession`");
      }

      // Runs once the tables exist on first creation and forwards to each callback registered on
      // the builder, if any are registered.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Stores the open database and starts invalidation tracking before the user callbacks run,
      // so a query issued from a callback already sees a tracked, usable database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected description of each table and compares it with what TableInfo.read
      // finds in the file; the first mismatch throws IllegalStateException listing both versions.
      // Each Column takes a name, an affinity, a not-null flag and a primary-key position. So
      // ("apiKey", "TEXT", true, 1) is a required text column that is the first key column, while
      // position 0 means the column is not part of the key.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsApiLog = new HashMap<String, TableInfo.Column>(4);
        _columnsApiLog.put("apiKey", new TableInfo.Column("apiKey", "TEXT", true, 1));
        _columnsApiLog.put("hashCode", new TableInfo.Column("hashCode", "TEXT", false, 0));
        _columnsApiLog.put("lastRequestTimestamp", new TableInfo.Column("lastRequestTimestamp", "INTEGER", true, 0));
        _columnsApiLog.put("lastResponseTimestamp", new TableInfo.Column("lastResponseTimestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApiLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApiLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApiLog = new TableInfo("ApiLog", _columnsApiLog, _foreignKeysApiLog, _indicesApiLog);
        final TableInfo _existingApiLog = TableInfo.read(_db, "ApiLog");
        if (! _infoApiLog.equals(_existingApiLog)) {
          throw new IllegalStateException("Migration didn't properly handle ApiLog(cube.data.model.db.ApiLog).\n"
                  + " Expected:\n" + _infoApiLog + "\n"
                  + " Found:\n" + _existingApiLog);
        }
        // Lists sixteen expected columns, the same count as the CREATE TABLE statement, with
        // fileId as the key.
        final HashMap<String, TableInfo.Column> _columnsFileInfo = new HashMap<String, TableInfo.Column>(16);
        _columnsFileInfo.put("fileId", new TableInfo.Column("fileId", "TEXT", true, 1));
        _columnsFileInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsFileInfo.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0));
        _columnsFileInfo.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsFileInfo.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsFileInfo.put("md5", new TableInfo.Column("md5", "TEXT", false, 0));
        _columnsFileInfo.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsFileInfo.put("expires", new TableInfo.Column("expires", "INTEGER", true, 0));
        _columnsFileInfo.put("sn", new TableInfo.Column("sn", "INTEGER", true, 0));
        _columnsFileInfo.put("permission", new TableInfo.Column("permission", "INTEGER", true, 0));
        _columnsFileInfo.put("pause", new TableInfo.Column("pause", "INTEGER", true, 0));
        _columnsFileInfo.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0));
        _columnsFileInfo.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsFileInfo.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        _columnsFileInfo.put("isUpload", new TableInfo.Column("isUpload", "INTEGER", true, 0));
        _columnsFileInfo.put("secondUpload", new TableInfo.Column("secondUpload", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileInfo = new HashSet<TableInfo.ForeignKey>(0);
        // Expects one non-unique index (false) on name; a missing or extra index in the file makes
        // the comparison fail.
        final HashSet<TableInfo.Index> _indicesFileInfo = new HashSet<TableInfo.Index>(1);
        _indicesFileInfo.add(new TableInfo.Index("index_FileInfo_name", false, Arrays.asList("name")));
        final TableInfo _infoFileInfo = new TableInfo("FileInfo", _columnsFileInfo, _foreignKeysFileInfo, _indicesFileInfo);
        final TableInfo _existingFileInfo = TableInfo.read(_db, "FileInfo");
        if (! _infoFileInfo.equals(_existingFileInfo)) {
          throw new IllegalStateException("Migration didn't properly handle FileInfo(cube.service.file.model.FileInfo).\n"
                  + " Expected:\n" + _infoFileInfo + "\n"
                  + " Found:\n" + _existingFileInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(13);
        _columnsMessage.put("sn", new TableInfo.Column("sn", "INTEGER", true, 1));
        _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsMessage.put("sender", new TableInfo.Column("sender", "TEXT", false, 0));
        _columnsMessage.put("receiver", new TableInfo.Column("receiver", "TEXT", false, 0));
        _columnsMessage.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0));
        _columnsMessage.put("sendTimestamp", new TableInfo.Column("sendTimestamp", "INTEGER", true, 0));
        _columnsMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsMessage.put("json", new TableInfo.Column("json", "TEXT", false, 0));
        _columnsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsMessage.put("receipted", new TableInfo.Column("receipted", "INTEGER", true, 0));
        _columnsMessage.put("anonymous", new TableInfo.Column("anonymous", "INTEGER", true, 0));
        _columnsMessage.put("recalled", new TableInfo.Column("recalled", "INTEGER", true, 0));
        _columnsMessage.put("direction", new TableInfo.Column("direction", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
        // The column order in this list matters: sender, sendTimestamp and status must appear as
        // they do in the CREATE INDEX statement.
        _indicesMessage.add(new TableInfo.Index("index_Message_sender_sendTimestamp_status", false, Arrays.asList("sender", "sendTimestamp", "status")));
        final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(_db, "Message");
        if (! _infoMessage.equals(_existingMessage)) {
          throw new IllegalStateException("Migration didn't properly handle Message(cube.data.model.db.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsRecentSession = new HashMap<String, TableInfo.Column>(12);
        _columnsRecentSession.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1));
        _columnsRecentSession.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0));
        _columnsRecentSession.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsRecentSession.put("messageType", new TableInfo.Column("messageType", "TEXT", false, 0));
        _columnsRecentSession.put("messageJson", new TableInfo.Column("messageJson", "TEXT", false, 0));
        _columnsRecentSession.put("messageStatus", new TableInfo.Column("messageStatus", "INTEGER", true, 0));
        _columnsRecentSession.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0));
        _columnsRecentSession.put("sessionType", new TableInfo.Column("sessionType", "INTEGER", true, 0));
        _columnsRecentSession.put("messageSN", new TableInfo.Column("messageSN", "INTEGER", true, 0));
        _columnsRecentSession.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsRecentSession.put("topTime", new TableInfo.Column("topTime", "INTEGER", true, 0));
        _columnsRecentSession.put("extension", new TableInfo.Column("extension", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecentSession = new HashSet<TableInfo.ForeignKey>(0);
        // RecentSession has no indices, so the expected index set stays empty and any index found
        // in the file fails validation.
        final HashSet<TableInfo.Index> _indicesRecentSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecentSession = new TableInfo("RecentSession", _columnsRecentSession, _foreignKeysRecentSession, _indicesRecentSession);
        final TableInfo _existingRecentSession = TableInfo.read(_db, "RecentSession");
        if (! _infoRecentSession.equals(_existingRecentSession)) {
          throw new IllegalStateException("Migration didn't properly handle RecentSession(cube.data.model.db.RecentSession).\n"
                  + " Expected:\n" + _infoRecentSession + "\n"
                  + " Found:\n" + _existingRecentSession);
        }
      }
    }, "a0fd058b65caeee4ada8684716ff9970", "5ca2505f57e28105ae397ca8e1898b5e");
    // Uses the file name from configuration, so the per-cube-id name chosen in BaseRoomDatabase
    // leads to a separate file for each user.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in configuration decides which SQLite open helper is created; this class
    // provides only its configuration and callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists all four tables; a table left out here would not send change notifications to
    // observers.
    return new InvalidationTracker(this, "ApiLog","FileInfo","Message","RecentSession");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the builder in BaseRoomDatabase does not
    // allow main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes share one transaction, so either all tables are emptied or, if one delete
      // fails, none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ApiLog`");
      _db.execSQL("DELETE FROM `FileInfo`");
      _db.execSQL("DELETE FROM `Message`");
      _db.execSQL("DELETE FROM `RecentSession`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally even after a failed delete. The full checkpoint moves write-ahead log
      // pages into the main file before VACUUM reclaims the freed space.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so it is skipped while an outer transaction
      // is still open, for example when this method was called within one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Uses double-checked creation: the fast path returns the cached DAO without locking, and the
   * synchronized block on this database ensures only one ApiLogDao_Impl is built. The other three
   * getters follow the same pattern.
   */
  @Override
  public ApiLogDao getApiLogDao() {
    if (_apiLogDao != null) {
      return _apiLogDao;
    } else {
      synchronized(this) {
        if(_apiLogDao == null) {
          _apiLogDao = new ApiLogDao_Impl(this);
        }
        return _apiLogDao;
      }
    }
  }

  @Override
  public FileDao getFileDao() {
    if (_fileDao != null) {
      return _fileDao;
    } else {
      synchronized(this) {
        if(_fileDao == null) {
          _fileDao = new FileDao_Impl(this);
        }
        return _fileDao;
      }
    }
  }

  @Override
  public MessageDao getMessageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public RecentSessionDao getRecentSessionDao() {
    if (_recentSessionDao != null) {
      return _recentSessionDao;
    } else {
      synchronized(this) {
        if(_recentSessionDao == null) {
          _recentSessionDao = new RecentSessionDao_Impl(this);
        }
        return _recentSessionDao;
      }
    }
  }
}

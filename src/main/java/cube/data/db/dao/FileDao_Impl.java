/*
 * Carries out the FileInfo operations declared in FileDao against a Room database. The constructor
 * builds one replacing insert adapter and one delete adapter keyed by fileId. Both saveOrUpdate
 * overloads share the insert adapter, and both delete overloads share the delete adapter, each
 * call in its own transaction. The three queries bind their arguments into a pooled statement,
 * read every column by name and copy it into a new FileInfo, turning stored 0/1 integers back into
 * booleans.
 */
package cube.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import cube.service.file.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class FileDao_Impl extends FileDao {
  private final RoomDatabase __db;

  /**
   * REPLACE strategy: a row that conflicts with the new one is deleted first, so saving an
   * existing file overwrites all sixteen columns.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFileInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFileInfo;

  public FileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileInfo = new EntityInsertionAdapter<FileInfo>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes in bind below: fileId is 1, pause 11,
        // isUpload 15, secondUpload 16. A new column must be added in both places.
        return "INSERT OR REPLACE INTO `FileInfo`(`fileId`,`name`,`progress`,`size`,`type`,`md5`,`createTime`,`expires`,`sn`,`permission`,`pause`,`parentId`,`url`,`path`,`isUpload`,`secondUpload`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileInfo value) {
        // Each nullable string is bound as SQL NULL when unset, since bindString rejects a Java
        // null.
        if (value.fileId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.fileId);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        // Numeric fields are primitives and are always bound, 0 when unset.
        stmt.bindLong(3, value.progress);
        stmt.bindLong(4, value.size);
        if (value.type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.type);
        }
        if (value.md5 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.md5);
        }
        stmt.bindLong(7, value.createTime);
        stmt.bindLong(8, value.expires);
        stmt.bindLong(9, value.sn);
        stmt.bindLong(10, value.permission);
        // Booleans are stored as integers: true becomes 1 and false 0, and the query code reads
        // any nonzero value back as true.
        final int _tmp;
        _tmp = value.pause ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.parentId == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.parentId);
        }
        if (value.url == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.url);
        }
        if (value.path == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.path);
        }
        final int _tmp_1;
        _tmp_1 = value.isUpload ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.secondUpload ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
      }
    };
    // Deletes by fileId alone, so only the id of each passed object matters.
    this.__deletionAdapterOfFileInfo = new EntityDeletionOrUpdateAdapter<FileInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `FileInfo` WHERE `fileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileInfo value) {
        if (value.fileId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.fileId);
        }
      }
    };
  }

  @Override
  public void saveOrUpdate(final FileInfo fileInfo) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfFileInfo.insert(fileInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveOrUpdate(final List<FileInfo> fileInfo) {
    // The whole list is written in one transaction: if any element throws, none of the rows are
    // kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFileInfo.insert(fileInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final FileInfo fileInfo) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFileInfo.handle(fileInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<FileInfo> fileInfo) {
    __db.beginTransaction();
    try {
      // Deletes each element by its fileId within the one transaction; ids with no row are skipped
      // without error, and an empty list changes nothing.
      __deletionAdapterOfFileInfo.handleMultiple(fileInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public FileInfo queryFileInfo(final String fileId) {
    final String _sql = "SELECT * FROM FileInfo WHERE fileId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and "fileId = NULL" never matches, so the result is then null.
    if (fileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, so the mapping does not depend on their order in the table;
      // a missing column throws.
      final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfExpires = _cursor.getColumnIndexOrThrow("expires");
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfPermission = _cursor.getColumnIndexOrThrow("permission");
      final int _cursorIndexOfPause = _cursor.getColumnIndexOrThrow("pause");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfIsUpload = _cursor.getColumnIndexOrThrow("isUpload");
      final int _cursorIndexOfSecondUpload = _cursor.getColumnIndexOrThrow("secondUpload");
      final FileInfo _result;
      // Only the first row is mapped; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new FileInfo();
        _result.fileId = _cursor.getString(_cursorIndexOfFileId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.progress = _cursor.getLong(_cursorIndexOfProgress);
        _result.size = _cursor.getLong(_cursorIndexOfSize);
        _result.type = _cursor.getString(_cursorIndexOfType);
        _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.expires = _cursor.getLong(_cursorIndexOfExpires);
        _result.sn = _cursor.getLong(_cursorIndexOfSn);
        _result.permission = _cursor.getInt(_cursorIndexOfPermission);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPause);
        // Any nonzero integer counts as true, matching the 1/0 written by the insert adapter.
        _result.pause = _tmp != 0;
        _result.parentId = _cursor.getString(_cursorIndexOfParentId);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.path = _cursor.getString(_cursorIndexOfPath);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsUpload);
        _result.isUpload = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSecondUpload);
        _result.secondUpload = _tmp_2 != 0;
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
  public List<FileInfo> queryFileById(final List<String> fileIds) {
    // Builds the IN clause with one placeholder per id, e.g. three ids give "select * from
    // fileinfo where fileId in (?,?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from fileinfo where fileId in (");
    // A null list throws here, before any query runs.
    final int _inputSize = fileIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders, or the pooled statement has the
    // wrong number of slots.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds ids in list order starting at slot 1; a null entry binds NULL and matches no row.
    // Repeating an id does not repeat its row, because IN matches each row once.
    for (String _item : fileIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfExpires = _cursor.getColumnIndexOrThrow("expires");
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfPermission = _cursor.getColumnIndexOrThrow("permission");
      final int _cursorIndexOfPause = _cursor.getColumnIndexOrThrow("pause");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfIsUpload = _cursor.getColumnIndexOrThrow("isUpload");
      final int _cursorIndexOfSecondUpload = _cursor.getColumnIndexOrThrow("secondUpload");
      // The list is sized up front from the row count; the result order is whatever SQLite
      // returns, as the SQL has no ORDER BY.
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row, and none when
      // nothing matched, giving an empty list instead of null.
      while(_cursor.moveToNext()) {
        final FileInfo _item_1;
        _item_1 = new FileInfo();
        _item_1.fileId = _cursor.getString(_cursorIndexOfFileId);
        _item_1.name = _cursor.getString(_cursorIndexOfName);
        _item_1.progress = _cursor.getLong(_cursorIndexOfProgress);
        _item_1.size = _cursor.getLong(_cursorIndexOfSize);
        _item_1.type = _cursor.getString(_cursorIndexOfType);
        _item_1.md5 = _cursor.getString(_cursorIndexOfMd5);
        _item_1.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item_1.expires = _cursor.getLong(_cursorIndexOfExpires);
        _item_1.sn = _cursor.getLong(_cursorIndexOfSn);
        _item_1.permission = _cursor.getInt(_cursorIndexOfPermission);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPause);
        _item_1.pause = _tmp != 0;
        _item_1.parentId = _cursor.getString(_cursorIndexOfParentId);
        _item_1.url = _cursor.getString(_cursorIndexOfUrl);
        _item_1.path = _cursor.getString(_cursorIndexOfPath);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsUpload);
        _item_1.isUpload = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSecondUpload);
        _item_1.secondUpload = _tmp_2 != 0;
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileInfo> queryFileByKey(final String keyword) {
    // In SQLite, LIKE ignores case for ASCII letters by default, so a keyword of "%report%"
    // matches "Q1 Report.pdf".
    final String _sql = "SELECT * FROM FileInfo WHERE name LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null keyword makes the condition "name LIKE NULL", which matches nothing, so the list
    // comes back empty.
    if (keyword == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfExpires = _cursor.getColumnIndexOrThrow("expires");
      final int _cursorIndexOfSn = _cursor.getColumnIndexOrThrow("sn");
      final int _cursorIndexOfPermission = _cursor.getColumnIndexOrThrow("permission");
      final int _cursorIndexOfPause = _cursor.getColumnIndexOrThrow("pause");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfIsUpload = _cursor.getColumnIndexOrThrow("isUpload");
      final int _cursorIndexOfSecondUpload = _cursor.getColumnIndexOrThrow("secondUpload");
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileInfo _item;
        _item = new FileInfo();
        _item.fileId = _cursor.getString(_cursorIndexOfFileId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.progress = _cursor.getLong(_cursorIndexOfProgress);
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.md5 = _cursor.getString(_cursorIndexOfMd5);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.expires = _cursor.getLong(_cursorIndexOfExpires);
        _item.sn = _cursor.getLong(_cursorIndexOfSn);
        _item.permission = _cursor.getInt(_cursorIndexOfPermission);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPause);
        _item.pause = _tmp != 0;
        _item.parentId = _cursor.getString(_cursorIndexOfParentId);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.path = _cursor.getString(_cursorIndexOfPath);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsUpload);
        _item.isUpload = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSecondUpload);
        _item.secondUpload = _tmp_2 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement returned even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}

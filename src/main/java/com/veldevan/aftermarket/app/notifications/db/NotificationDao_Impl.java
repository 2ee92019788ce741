/*
 * Stores notifications in one SQLite table through Room and reads them back ordered by their
 * dateTime column, descending. Each write runs inside its own transaction. bindNotification maps
 * an entity onto the six insert placeholders, and query() maps cursor rows back, with Converters
 * turning the type into an int and the date into a string in both directions. All reads go through
 * query(), which closes the cursor and returns the pooled statement.
 */
package com.veldevan.aftermarket.app.notifications.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veldevan.aftermarket.app.notifications.model.Notification;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDao_Impl implements NotificationDao {
  private final RoomDatabase __db;

  // Used by insert(): OR ABORT makes a row that breaks a table constraint, such as a duplicate
  // key, fail the statement, and the transaction then rolls back.
  private final EntityInsertionAdapter<Notification> __insertionAdapterOfNotification;

  private final Converters __converters = new Converters();

  // Used by both insertAll overloads: OR REPLACE removes any row that conflicts on a unique key
  // and writes the new one, so re-inserting a notification overwrites it.
  private final EntityInsertionAdapter<Notification> __insertionAdapterOfNotification_1;

  // Matches rows by id only; because id = NULL is never true in SQL, a notification with a null id
  // deletes nothing.
  private final EntityDeletionOrUpdateAdapter<Notification> __deletionAdapterOfNotification;

  // One compiled delete-by-type statement that is kept and reused across calls; acquire and
  // release hand it out and take it back.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByType;

  public NotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotification = new EntityInsertionAdapter<Notification>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Notification` (`id`,`type`,`dateTime`,`title`,`data`,`description`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notification value) {
        bindNotification(stmt, value);
      }
    };
    this.__insertionAdapterOfNotification_1 = new EntityInsertionAdapter<Notification>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Notification` (`id`,`type`,`dateTime`,`title`,`data`,`description`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notification value) {
        bindNotification(stmt, value);
      }
    };
    this.__deletionAdapterOfNotification = new EntityDeletionOrUpdateAdapter<Notification>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Notification` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notification value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM notification WHERE type=?";
      }
    };
  }

  // The binding order must follow the column list of both insert queries: id, type, dateTime,
  // title, data and description at positions 1 to 6.
  private void bindNotification(SupportSQLiteStatement stmt, Notification value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getId());
    }
    stmt.bindLong(2, __converters.notificationTypeToInt(value.getType()));
    // bindString rejects null, so the converted dateTime and getTitle() must be non-null; only id,
    // data and description may be null.
    stmt.bindString(3, __converters.dateTimeToString(value.getDateTime()));
    stmt.bindString(4, value.getTitle());
    if (value.getData() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getData());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getDescription());
    }
  }

  @Override
  public void insert(final Notification notification) {
    __db.assertNotSuspendingTransaction();
    // The transaction makes the write all-or-nothing; without setTransactionSuccessful before
    // endTransaction, the insert would be rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotification.insert(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final Notification... notifications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows are written in one transaction, so if any one fails, none are kept.
      __insertionAdapterOfNotification_1.insert(notifications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Notification> notifications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotification_1.insert(notifications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<Notification> notifications) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each notification is deleted with the shared id statement, and the whole list commits or
      // rolls back together.
      __deletionAdapterOfNotification.handleMultiple(notifications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Notification notification) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfNotification.handle(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByType(final Notification.Type type) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction begins; release in finally hands it back even
    // if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByType.acquire();
    _stmt.bindLong(1, __converters.notificationTypeToInt(type));
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByType.release(_stmt);
    }
  }

  @Override
  public void deleteByType(final Notification.Type[] types) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM notification WHERE type IN (");
    // There is one placeholder per type: three types give IN (?,?,?), bound from 1 upward in array
    // order.
    StringUtil.appendPlaceholders(_stringBuilder, types.length);
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Notification.Type _item : types) {
      _stmt.bindLong(_argIndex, __converters.notificationTypeToInt(_item));
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Notification> getAll() {
    // Rows are ordered by the dateTime column as Converters stored it, descending.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notification ORDER BY dateTime DESC", 0);
    return query(_statement);
  }

  @Override
  public List<Notification> getByType(final Notification.Type type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notification WHERE type=? ORDER BY dateTime DESC", 1);
    _statement.bindLong(1, __converters.notificationTypeToInt(type));
    return query(_statement);
  }

  @Override
  public List<Notification> getByType(final Notification.Type[] types) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM notification WHERE type IN (");
    final int _inputSize = types.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY dateTime DESC");
    // The argument count passed to acquire must equal the number of placeholders, which here is
    // the length of types.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (Notification.Type _item : types) {
      _statement.bindLong(_argIndex, __converters.notificationTypeToInt(_item));
      _argIndex++;
    }
    return query(_statement);
  }

  private List<Notification> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      // The list is sized from the row count up front; an empty result gives an empty list, never
      // null.
      final List<Notification> _result = new ArrayList<Notification>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Notification.Type _tmpType = __converters.notificationTypeFromInt(_cursor.getInt(_cursorIndexOfType));
        final DateTime _tmpDateTime = __converters.dateTimeFromString(_cursor.getString(_cursorIndexOfDateTime));
        final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        // type, dateTime and title go through the constructor; id, data and description are set
        // afterwards, with SQL NULL read back as null for data and description.
        final Notification _item = new Notification(_tmpType, _tmpDateTime, _tmpTitle);
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setData(_cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData));
        _item.setDescription(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally returns both even when a read or
      // a conversion throws.
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Implements the PNTimeRangeDao contract on a Room database. Writes go through statement adapters
 * built once in the constructor and run inside a transaction. Reads run a SELECT and map each
 * cursor row back into a PNTimeRange. The days list is stored as one text column through
 * IntegerListConverter and the repeating flag as a 0/1 integer, and reads reverse both
 * conversions. Every call is synchronous and checks first that the caller is not inside a
 * suspending transaction.
 */
package com.veldevan.aftermarket.app.poi.db.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;
import com.veldevan.aftermarket.app.poi.db.type_converters.IntegerListConverter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PNTimeRangeDao_Impl implements PNTimeRangeDao {
  /**
   * The one database handle that every adapter, statement and transaction in this class is bound
   * to.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PNTimeRange> __insertionAdapterOfPNTimeRange;

  private final EntityDeletionOrUpdateAdapter<PNTimeRange> __deletionAdapterOfPNTimeRange;

  private final EntityDeletionOrUpdateAdapter<PNTimeRange> __updateAdapterOfPNTimeRange;

  /**
   * A compiled statement that is reused between calls, so each acquire must be matched by a
   * release, as clear() does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PNTimeRangeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the six columns in the same order as the column list in the SQL.
    this.__insertionAdapterOfPNTimeRange = new EntityInsertionAdapter<PNTimeRange>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new PNTimeRange still holding its default
        // id 0 has its key supplied by the table, while id 5 is written as 5. With OR ABORT,
        // inserting an id that already exists fails the statement.
        return "INSERT OR ABORT INTO `PNTameRange` (`id`,`ruleId`,`startTime`,`endTime`,`days`,`repeating`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNTimeRange value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        final String _tmp;
        // The days list is written as the converter's string, and a null result is bound as SQL
        // NULL.
        _tmp = IntegerListConverter.fromList(value.days);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final int _tmp_1;
        // The boolean is stored as 1 for true and 0 for false.
        _tmp_1 = value.repeating ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    // Rows are matched by id alone, so the other fields of the passed object do not matter.
    this.__deletionAdapterOfPNTimeRange = new EntityDeletionOrUpdateAdapter<PNTimeRange>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PNTameRange` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNTimeRange value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfPNTimeRange = new EntityDeletionOrUpdateAdapter<PNTimeRange>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, once as a SET value and once as the WHERE key, both from the same
        // field, so an update never moves a row to a new key.
        return "UPDATE OR ABORT `PNTameRange` SET `id` = ?,`ruleId` = ?,`startTime` = ?,`endTime` = ?,`days` = ?,`repeating` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNTimeRange value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        final String _tmp;
        _tmp = IntegerListConverter.fromList(value.days);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final int _tmp_1;
        _tmp_1 = value.repeating ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        // Placeholder 7 is the WHERE key; placeholders 1 to 6 mirror the insert binding.
        stmt.bindLong(7, value.id);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM PNTameRange";
      }
    };
  }

  @Override
  public void insert(final PNTimeRange... items) {
    __db.assertNotSuspendingTransaction();
    // One transaction wraps the whole batch, so an aborting item rolls back the items before it.
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPNTimeRange.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PNTimeRange... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per item and discards the returned count, so ids with no matching row
      // are skipped without error.
      __deletionAdapterOfPNTimeRange.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PNTimeRange... timeRanges) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Items whose id matches no row change nothing and raise no error.
      __updateAdapterOfPNTimeRange.handleMultiple(timeRanges);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after it ends, so it goes back
    // for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // Removes every row for every rule.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<PNTimeRange> getAll() {
    final String _sql = "SELECT * FROM PNTameRange";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name, so the column order of SELECT * does not
      // matter, and a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfRepeating = CursorUtil.getColumnIndexOrThrow(_cursor, "repeating");
      // The list is presized to the row count, so it does not grow while it is filled.
      final List<PNTimeRange> _result = new ArrayList<PNTimeRange>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PNTimeRange _item;
        // The constructor's defaults (current time, empty days) are overwritten for every column
        // below.
        _item = new PNTimeRange();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
        _item.startTime = _cursor.getInt(_cursorIndexOfStartTime);
        _item.endTime = _cursor.getInt(_cursorIndexOfEndTime);
        _item.days = IntegerListConverter.fromString(_cursor.getString(_cursorIndexOfDays));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRepeating);
        // Any nonzero stored value reads as true.
        _item.repeating = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PNTimeRange> getAllForRule(final int ruleId) {
    final String _sql = "SELECT * FROM PNTameRange WHERE ruleId=?";
    // The 1 is the number of placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int ruleId is widened to long for the single placeholder.
    _statement.bindLong(_argIndex, ruleId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndexOrThrow(_cursor, "days");
      final int _cursorIndexOfRepeating = CursorUtil.getColumnIndexOrThrow(_cursor, "repeating");
      final List<PNTimeRange> _result = new ArrayList<PNTimeRange>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PNTimeRange _item;
        _item = new PNTimeRange();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
        _item.startTime = _cursor.getInt(_cursorIndexOfStartTime);
        _item.endTime = _cursor.getInt(_cursorIndexOfEndTime);
        _item.days = IntegerListConverter.fromString(_cursor.getString(_cursorIndexOfDays));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRepeating);
        _item.repeating = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

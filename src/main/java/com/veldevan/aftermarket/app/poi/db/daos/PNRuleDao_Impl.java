/*
 * Maps PNRule objects to and from rows of the PNRule table through Room, on the database passed to
 * the constructor. Writes go through statement helpers built once in the constructor: two insert
 * adapters that differ only in conflict handling, delete and update adapters keyed on id, and
 * three fixed update or delete statements. Each write runs in its own transaction, which is
 * committed only if the statement finishes without throwing. Reads run a query, look up every
 * column by name, and copy each row into a new PNRule, turning 0/1 integers into booleans and a
 * NULL cooldown into null. They always close the cursor and release the query afterwards, and
 * every public method first calls assertNotSuspendingTransaction.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veldevan.aftermarket.app.poi.db.entities.PNRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state of its own besides the database handle and the statement helpers created once in
 * the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PNRuleDao_Impl implements PNRuleDao {
  // Database that every statement and query runs on; it also owns the transactions begun by the
  // write methods.
  private final RoomDatabase __db;

  // Used only by insert(PNRule...), so a batch insert overwrites stored rules instead of failing
  // on them.
  private final EntityInsertionAdapter<PNRule> __insertionAdapterOfPNRule;

  // Used by the single-rule insert; a key or other constraint conflict makes the statement throw
  // instead of replacing the row.
  private final EntityInsertionAdapter<PNRule> __insertionAdapterOfPNRule_1;

  // Deletes by primary key alone; only the id of each passed rule is read.
  private final EntityDeletionOrUpdateAdapter<PNRule> __deletionAdapterOfPNRule;

  // Rewrites every column of the row whose id matches the passed rule.
  private final EntityDeletionOrUpdateAdapter<PNRule> __updateAdapterOfPNRule;

  // Reusable statement that changes only the enabled column of one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSelectedState;

  // Reusable statement that changes only the secondary location and its time on one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateReachAnotherLocationParams;

  // Reusable statement that empties the whole table.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Only builds the helpers: each holds its SQL and its binder, and its statement is compiled when
  // it is first acquired, so construction does not touch the database.
  public PNRuleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPNRule = new EntityInsertionAdapter<PNRule>(__db) {
      @Override
      public String createQuery() {
        // REPLACE on a key conflict removes the stored row with that id and writes the new one, so
        // inserting a rule with an existing id overwrites it whole. An id of 0 becomes NULL, so
        // the database generates the key.
        return "INSERT OR REPLACE INTO `PNRule` (`id`,`ruleId`,`vehicleId`,`enabled`,`primaryLocationId`,`secondaryLocationId`,`timeToReachSecondaryLocation`,`pushEnabled`,`mailEnabled`,`cooldown`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNRule value) {
        // Binding order must follow the column list in createQuery: ten placeholders, id first and
        // cooldown last.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.vehicleId);
        final int _tmp;
        // Booleans are stored as 1 for true and 0 for false; the read methods turn any nonzero
        // value back into true.
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.primaryLocationId);
        stmt.bindLong(6, value.secondaryLocationId);
        stmt.bindLong(7, value.timeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = value.pushEnabled ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.mailEnabled ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        // cooldown is the only nullable column bound here; a null value is written as SQL NULL,
        // because unboxing it would throw a NullPointerException.
        if (value.cooldown == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.cooldown);
        }
      }
    };
    this.__insertionAdapterOfPNRule_1 = new EntityInsertionAdapter<PNRule>(__db) {
      @Override
      public String createQuery() {
        // Same column list and id-0 handling as the REPLACE adapter; only the conflict clause
        // differs, so inserting a rule whose id is already stored throws instead of overwriting
        // it.
        return "INSERT OR ABORT INTO `PNRule` (`id`,`ruleId`,`vehicleId`,`enabled`,`primaryLocationId`,`secondaryLocationId`,`timeToReachSecondaryLocation`,`pushEnabled`,`mailEnabled`,`cooldown`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNRule value) {
        // Binds the same ten values in the same order as the REPLACE binder; both binders must
        // stay in step with each other and with their SQL.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.vehicleId);
        final int _tmp;
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.primaryLocationId);
        stmt.bindLong(6, value.secondaryLocationId);
        stmt.bindLong(7, value.timeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = value.pushEnabled ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.mailEnabled ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (value.cooldown == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.cooldown);
        }
      }
    };
    this.__deletionAdapterOfPNRule = new EntityDeletionOrUpdateAdapter<PNRule>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PNRule` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNRule value) {
        // Only id is bound, so a rule object with just its id set is enough to delete its row; an
        // id that is not stored deletes nothing.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfPNRule = new EntityDeletionOrUpdateAdapter<PNRule>(__db) {
      @Override
      public String createQuery() {
        // The id column is rewritten too, but with the same value as the WHERE clause, so this
        // adapter never changes a key; a rule whose id is not stored updates nothing and raises no
        // error.
        return "UPDATE OR ABORT `PNRule` SET `id` = ?,`ruleId` = ?,`vehicleId` = ?,`enabled` = ?,`primaryLocationId` = ?,`secondaryLocationId` = ?,`timeToReachSecondaryLocation` = ?,`pushEnabled` = ?,`mailEnabled` = ?,`cooldown` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNRule value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ruleId);
        stmt.bindLong(3, value.vehicleId);
        final int _tmp;
        _tmp = value.enabled ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.primaryLocationId);
        stmt.bindLong(6, value.secondaryLocationId);
        stmt.bindLong(7, value.timeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = value.pushEnabled ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.mailEnabled ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (value.cooldown == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.cooldown);
        }
        // The eleventh placeholder is the WHERE key and repeats value.id; for example, a rule with
        // id 7 is written as SET id = 7 ... WHERE id = 7.
        stmt.bindLong(11, value.id);
      }
    };
    this.__preparedStmtOfUpdateSelectedState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the enabled flag and 2 is the row id; updateSelectedState binds them in
        // that order.
        final String _query = "UPDATE PNRule SET enabled=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateReachAnotherLocationParams = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // updateReachAnotherLocationParams binds these as location id, then time, then row id.
        final String _query = "UPDATE PNRule SET secondaryLocationId=?, timeToReachSecondaryLocation=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so this removes every rule row.
        final String _query = "DELETE FROM PNRule";
        return _query;
      }
    };
  }

  // Writes all rules in one transaction with replace-on-conflict; if any insert throws, the
  // success mark is never set and none of the rules are kept. The keys assigned to rules with id 0
  // are not returned.
  @Override
  public void insert(final PNRule... rules) {
    // Room check that throws when called from inside a suspending transaction's context, before
    // this blocking transaction is begun.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPNRule.insert(rules);
      // Setting success before endTransaction is what commits; an exception from the adapter skips
      // this line, and the finally block then rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the row id of the inserted rule, which for an id of 0 is the key the database assigned
  // to the new row; a clash with an existing id throws and writes nothing.
  @Override
  public long insert(final PNRule rule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPNRule_1.insertAndReturnId(rule);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each rule's row by id in one transaction; the count of deleted rows from
  // handleMultiple is discarded, so missing rows go unnoticed.
  @Override
  public void delete(final PNRule... rules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPNRule.handleMultiple(rules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates all rules in one transaction; a constraint failure on any of them aborts and rolls
  // back the whole batch.
  @Override
  public void update(final PNRule... rules) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPNRule.handleMultiple(rules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The ruleId argument is matched against the id column, not the ruleId column, and isSelected is
  // written to enabled.
  @Override
  public void updateSelectedState(final long ruleId, final boolean isSelected) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is reused across calls; it must be released in the finally block so
    // that the next call can take the cached copy again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSelectedState.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = isSelected ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, ruleId);
    // Parameters are bound before the transaction begins; only the execution runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSelectedState.release(_stmt);
    }
  }

  // Sets the secondary location and the time to reach it on the row whose id equals ruleId, and
  // leaves every other column as it is.
  @Override
  public void updateReachAnotherLocationParams(final long ruleId, final long reachedLocationId,
      final long timeToReach) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReachAnotherLocationParams.acquire();
    // Order follows the SQL; for example, ruleId 5, location 12 and time 300 bind as 12, 300, 5.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, reachedLocationId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timeToReach);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, ruleId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateReachAnotherLocationParams.release(_stmt);
    }
  }

  // Empties the table in one statement inside a transaction.
  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  // Returns every rule sorted by vehicleId ascending; an empty table gives an empty list, never
  // null, and rules with equal vehicleId come in no guaranteed order.
  @Override
  public List<PNRule> getAll() {
    final String _sql = "SELECT * FROM PNRule ORDER BY vehicleId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column makes
      // getColumnIndexOrThrow throw, so a schema without any of these ten columns fails here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfPrimaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryLocationId");
      final int _cursorIndexOfSecondaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryLocationId");
      final int _cursorIndexOfTimeToReachSecondaryLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "timeToReachSecondaryLocation");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pushEnabled");
      final int _cursorIndexOfMailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "mailEnabled");
      final int _cursorIndexOfCooldown = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldown");
      // getCount only sizes the list up front; rows are still read one at a time by moveToNext.
      final List<PNRule> _result = new ArrayList<PNRule>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PNRule _item;
        _item = new PNRule();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
        // vehicleId is read as an int, while the other ids are read as longs.
        _item.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _item.enabled = _tmp != 0;
        _item.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
        _item.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
        _item.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
        _item.pushEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
        _item.mailEnabled = _tmp_2 != 0;
        // getInt cannot report NULL, so this check keeps an unset cooldown as null rather than a
        // number.
        if (_cursor.isNull(_cursorIndexOfCooldown)) {
          _item.cooldown = null;
        } else {
          _item.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs whether or not reading throws: it closes the cursor and returns the query object to
      // RoomSQLiteQuery's pool, so neither may be used after this.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up by the primary key id, not the ruleId column, and returns null when no row has that
  // id.
  @Override
  public PNRule getRuleById(final long ruleId) {
    final String _sql = "SELECT * FROM PNRule WHERE id=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ruleId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfPrimaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryLocationId");
      final int _cursorIndexOfSecondaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryLocationId");
      final int _cursorIndexOfTimeToReachSecondaryLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "timeToReachSecondaryLocation");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pushEnabled");
      final int _cursorIndexOfMailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "mailEnabled");
      final int _cursorIndexOfCooldown = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldown");
      final PNRule _result;
      // moveToFirst is false on an empty result, which is the only way this method returns null.
      if(_cursor.moveToFirst()) {
        _result = new PNRule();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
        _result.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _result.enabled = _tmp != 0;
        _result.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
        _result.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
        _result.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
        _result.pushEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
        _result.mailEnabled = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfCooldown)) {
          _result.cooldown = null;
        } else {
          _result.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every rule whose primaryLocationId matches, in no specified order, or an empty list
  // when none match; the int argument is widened to long for binding.
  @Override
  public List<PNRule> getAllWithPrimaryLocation(final int primaryLocationId) {
    final String _sql = "SELECT * FROM PNRule WHERE primaryLocationId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, primaryLocationId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfPrimaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryLocationId");
      final int _cursorIndexOfSecondaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryLocationId");
      final int _cursorIndexOfTimeToReachSecondaryLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "timeToReachSecondaryLocation");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pushEnabled");
      final int _cursorIndexOfMailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "mailEnabled");
      final int _cursorIndexOfCooldown = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldown");
      final List<PNRule> _result = new ArrayList<PNRule>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PNRule _item;
        _item = new PNRule();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
        _item.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _item.enabled = _tmp != 0;
        _item.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
        _item.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
        _item.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
        _item.pushEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
        _item.mailEnabled = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfCooldown)) {
          _item.cooldown = null;
        } else {
          _item.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Matches on both columns; the SQL has no LIMIT or ORDER BY, so if several rows match, only the
  // first one the cursor yields is returned, and null is returned if none match.
  @Override
  public PNRule getRuleWithPrimaryLocationAndRuleId(final long primaryLocationId, final long ruleId) {
    final String _sql = "SELECT * FROM PNRule WHERE primaryLocationId=? AND ruleId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, primaryLocationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, ruleId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleId");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfPrimaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "primaryLocationId");
      final int _cursorIndexOfSecondaryLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryLocationId");
      final int _cursorIndexOfTimeToReachSecondaryLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "timeToReachSecondaryLocation");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pushEnabled");
      final int _cursorIndexOfMailEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "mailEnabled");
      final int _cursorIndexOfCooldown = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldown");
      final PNRule _result;
      if(_cursor.moveToFirst()) {
        _result = new PNRule();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
        _result.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _result.enabled = _tmp != 0;
        _result.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
        _result.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
        _result.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
        _result.pushEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
        _result.mailEnabled = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfCooldown)) {
          _result.cooldown = null;
        } else {
          _result.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // COUNT(*) always yields exactly one row, 0 for an empty table, so the method returns a number
  // rather than null.
  @Override
  public Long getRulesCount() {
    final String _sql = "SELECT COUNT(*) FROM PNRule";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes the rows whose id is in ruleIds with a single statement, in one transaction; ids that
  // are not stored are ignored.
  @Override
  public void deleteRules(final Integer... ruleIds) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on every call because the number of placeholders depends on the argument
    // count; for example, three ids give DELETE FROM PNRule WHERE id IN (?,?,?). For that reason
    // the statement is compiled fresh rather than kept as a shared one.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM PNRule WHERE id IN (");
    final int _inputSize = ruleIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ruleIds) {
      // A null element is bound as SQL NULL, which never equals any id, so it deletes nothing
      // while the other elements still apply.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      // Placeholders are 1-based and advance by one per element, which keeps each id at the
      // position appendPlaceholders made for it.
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}

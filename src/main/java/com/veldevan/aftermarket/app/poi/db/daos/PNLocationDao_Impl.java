/*
 * Stores places in the PNLocation table. The constructor prepares each fixed SQL statement once
 * for reuse, every write runs in its own transaction, and reads map cursor rows back to PNLocation
 * objects through readLocation. bindLocation fills parameters 1 to 6 for both insert and update,
 * so both statements must keep that column order. assertNotSuspendingTransaction rejects a call
 * made from inside a suspending transaction.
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

import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PNLocationDao_Impl implements PNLocationDao {
  // Supplies the transactions and the statement pool that the adapters and shared statements draw
  // from.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PNLocation> __insertionAdapterOfPNLocation;

  private final EntityDeletionOrUpdateAdapter<PNLocation> __deletionAdapterOfPNLocation;

  private final EntityDeletionOrUpdateAdapter<PNLocation> __updateAdapterOfPNLocation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLocationById;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PNLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPNLocation = new EntityInsertionAdapter<PNLocation>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so the database generates one; a portal id is stored as given
        // and replaces the row with that id.
        return "INSERT OR REPLACE INTO `PNLocation` (`id`,`name`,`latitude`,`longitude`,`radius`,`address`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNLocation value) {
        // Shares bindLocation with the update adapter, so parameter 1 carries the id that nullif
        // turns to NULL when it is 0.
        bindLocation(stmt, value);
      }
    };
    // Matches on id alone: the location's other fields are ignored, and an id with no row deletes
    // nothing.
    this.__deletionAdapterOfPNLocation = new EntityDeletionOrUpdateAdapter<PNLocation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PNLocation` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNLocation value) {
        stmt.bindLong(1, value.id);
      }
    };
    // Rewrites every column on the row whose id is bound at parameter 7; bindLocation binds the
    // same id at 1, so the id itself stays the same. A location with id 0, or an id with no row,
    // updates nothing.
    this.__updateAdapterOfPNLocation = new EntityDeletionOrUpdateAdapter<PNLocation>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `PNLocation` SET `id` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`radius` = ?,`address` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PNLocation value) {
        bindLocation(stmt, value);
        stmt.bindLong(7, value.id);
      }
    };
    // A shared statement reuses one compiled statement whenever no other call holds it.
    this.__preparedStmtOfDeleteLocationById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM PNLocation WHERE id=?";
      }
    };
    // Removes every location but leaves rules that point at them, because the schema has no
    // foreign keys.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM PNLocation";
      }
    };
  }

  // A null name or address is bound as SQL NULL; the three doubles are always bound, matching
  // their NOT NULL columns.
  private static void bindLocation(SupportSQLiteStatement stmt, PNLocation value) {
    stmt.bindLong(1, value.id);
    if (value.name == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.name);
    }
    stmt.bindDouble(3, value.latitude);
    stmt.bindDouble(4, value.longitude);
    stmt.bindDouble(5, value.radius);
    if (value.address == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.address);
    }
  }

  @Override
  public long insert(final PNLocation location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id, which for this INTEGER PRIMARY KEY is the location id, whether
      // generated or given. For example, a location with id 0 inserted into a table that has never
      // held a row gets back 1.
      long _result = __insertionAdapterOfPNLocation.insertAndReturnId(location);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final PNLocation... locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This form returns no ids, and the passed objects keep an id of 0 where the database
      // generated one.
      __insertionAdapterOfPNLocation.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PNLocation location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPNLocation.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PNLocation location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPNLocation.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLocationById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The id is bound before the transaction begins; the finally block releases the statement even
    // when the delete throws, so it can be reused.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocationById.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLocationById.release(_stmt);
    }
  }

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

  @Override
  public List<PNLocation> getAll() {
    // The result list is sized from the cursor's count, and an empty table gives an empty list
    // rather than null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM PNLocation", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<PNLocation> _result = new ArrayList<PNLocation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readLocation(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PNLocation getLocationWithId(final int id) {
    // Returns null when no row has this id; LIMIT 1 stops after the only possible primary-key
    // match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM PNLocation WHERE id=? LIMIT 1", 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? readLocation(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Columns are found by name, so the column order of SELECT * does not matter, and a missing
  // column throws instead of reading a wrong value; a stored NULL name or address comes back null.
  private static PNLocation readLocation(Cursor _cursor) {
    final PNLocation _item = new PNLocation();
    _item.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
    _item.name = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name"));
    _item.latitude = _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "latitude"));
    _item.longitude = _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "longitude"));
    _item.radius = _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "radius"));
    _item.address = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "address"));
    return _item;
  }
}

/*
 * Opens the place-notifications database at schema version 1 with the PNLocation, PNRule and
 * PNTameRange tables, and links the open-helper lifecycle to any registered callbacks. One
 * instance of each of the five DAOs is created lazily, each bound to this database. The
 * invalidation tracker covers all three tables, and clearAllTables empties them in one
 * transaction. Rules refer to locations through primaryLocationId and secondaryLocationId, and
 * time ranges refer to rules through ruleId, as plain integer columns without foreign keys.
 * Deleting a location or a rule therefore leaves the rows that point at it in place.
 */
package com.veldevan.aftermarket.app.poi.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.veldevan.aftermarket.app.poi.db.daos.PNLocationDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNLocationDao_Impl;
import com.veldevan.aftermarket.app.poi.db.daos.PNLocationWithRulesDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNLocationWithRulesDao_Impl;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleDao_Impl;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleFullSetDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleFullSetDao_Impl;
import com.veldevan.aftermarket.app.poi.db.daos.PNTimeRangeDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNTimeRangeDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PNDatabase_Impl extends PNDatabase {
  // Each DAO field is volatile for the double-checked creation in its getter; once made, a DAO is
  // reused for the life of this object.
  private volatile PNLocationDao _pNLocationDao;

  private volatile PNRuleDao _pNRuleDao;

  private volatile PNTimeRangeDao _pNTimeRangeDao;

  private volatile PNRuleFullSetDao _pNRuleFullSetDao;

  private volatile PNLocationWithRulesDao _pNLocationWithRulesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; RoomOpenHelper checks it and the identity hashes passed after the delegate
    // when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps a deleted id from being handed out again; latitude, longitude and
        // radius are required, while name and address may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PNLocation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `address` TEXT)");
        // cooldown is the only nullable column; the enabled and push/mail flags are stored as
        // integers, and ruleId is a separate column from the row id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PNRule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleId` INTEGER NOT NULL, `vehicleId` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `primaryLocationId` INTEGER NOT NULL, `secondaryLocationId` INTEGER NOT NULL, `timeToReachSecondaryLocation` INTEGER NOT NULL, `pushEnabled` INTEGER NOT NULL, `mailEnabled` INTEGER NOT NULL, `cooldown` INTEGER)");
        // Each row belongs to a rule through ruleId; start and end times are integers and days is
        // free text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PNTameRange` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleId` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `days` TEXT, `repeating` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b7d3f0a1c2e4a6b8c0d2e4f6a8b0c2d4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: every local location, rule and time range is lost, and
        // the callbacks are then told.
        _db.execSQL("DROP TABLE IF EXISTS `PNLocation`");
        _db.execSQL("DROP TABLE IF EXISTS `PNRule`");
        _db.execSQL("DROP TABLE IF EXISTS `PNTameRange`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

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

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b7d3f0a1c2e4a6b8c0d2e4f6a8b0c2d4", "3e5c7a9b1d3f5a7c9e1b3d5f7a9c1e3b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables in createAllTables; a table left out here would not notify
    // its observers.
    return new InvalidationTracker(this, "PNLocation", "PNRule", "PNTameRange");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming on the main thread is rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PNLocation`");
      _db.execSQL("DELETE FROM `PNRule`");
      _db.execSQL("DELETE FROM `PNTameRange`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM follow endTransaction so the deletes are committed first; VACUUM
      // is skipped while the caller still holds an outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Every DAO getter follows this pattern: the unlocked read returns an existing DAO, and the
  // locked recheck keeps racing threads to a single instance.
  @Override
  public PNLocationDao getLocationDao() {
    if (_pNLocationDao != null) {
      return _pNLocationDao;
    } else {
      synchronized(this) {
        if(_pNLocationDao == null) {
          _pNLocationDao = new PNLocationDao_Impl(this);
        }
        return _pNLocationDao;
      }
    }
  }

  @Override
  public PNRuleDao getRuleDao() {
    if (_pNRuleDao != null) {
      return _pNRuleDao;
    } else {
      synchronized(this) {
        if(_pNRuleDao == null) {
          _pNRuleDao = new PNRuleDao_Impl(this);
        }
        return _pNRuleDao;
      }
    }
  }

  @Override
  public PNTimeRangeDao getTimeRangeDao() {
    if (_pNTimeRangeDao != null) {
      return _pNTimeRangeDao;
    } else {
      synchronized(this) {
        if(_pNTimeRangeDao == null) {
          _pNTimeRangeDao = new PNTimeRangeDao_Impl(this);
        }
        return _pNTimeRangeDao;
      }
    }
  }

  @Override
  public PNRuleFullSetDao getRuleFullSetDao() {
    if (_pNRuleFullSetDao != null) {
      return _pNRuleFullSetDao;
    } else {
      synchronized(this) {
        if(_pNRuleFullSetDao == null) {
          _pNRuleFullSetDao = new PNRuleFullSetDao_Impl(this);
        }
        return _pNRuleFullSetDao;
      }
    }
  }

  @Override
  public PNLocationWithRulesDao getLocationWithRulesDao() {
    if (_pNLocationWithRulesDao != null) {
      return _pNLocationWithRulesDao;
    } else {
      synchronized(this) {
        if(_pNLocationWithRulesDao == null) {
          _pNLocationWithRulesDao = new PNLocationWithRulesDao_Impl(this);
        }
        return _pNLocationWithRulesDao;
      }
    }
  }
}

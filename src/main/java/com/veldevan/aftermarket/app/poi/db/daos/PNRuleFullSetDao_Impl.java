/*
 * Reads notification rules from the PNRule table and pairs each row with its time ranges and its
 * primary and secondary locations, producing PNRuleFullSet objects. Each read method runs the main
 * query inside a transaction and walks the cursor once to collect keys into LongSparseArray maps.
 * It then rewinds the cursor and calls the two fetch helpers, which fill those maps' lists from
 * PNTameRange and PNLocation. A second walk builds results that point at the filled lists. getAll
 * and getRuleById run on the caller's thread, while getAllSync wraps the same steps in a Callable
 * that Room reruns whenever PNTameRange, PNLocation or PNRule changes. Both helpers split key sets
 * larger than RoomDatabase.MAX_BIND_PARAMETER_CNT into batches by calling themselves recursively.
 */
package com.veldevan.aftermarket.app.poi.db.daos;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet;
import com.veldevan.aftermarket.app.poi.db.type_converters.IntegerListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class PNRuleFullSetDao_Impl implements PNRuleFullSetDao {
  /**
   * The database that every query and transaction here runs against; it is set once in the
   * constructor and shared by the three read methods and both fetch helpers.
   */
  private final RoomDatabase __db;

  public PNRuleFullSetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * Returns one PNRuleFullSet per PNRule row, in the order the query yields them; an empty table
   * gives an empty list, not null. The main query and all three relation queries run inside one
   * transaction, so they read one consistent state of the database.
   */
  @Override
  public List<PNRuleFullSet> getAll() {
    final String _sql = "SELECT * FROM PNRule";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The outer finally ends this transaction; it is marked successful only after every item is
    // built, so an exception while reading ends it without success.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Column indexes are resolved by name once before iterating; getColumnIndexOrThrow throws
        // if a PNRule column is absent, whereas the helpers tolerate missing columns.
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
        // Each map holds one list per key for a helper to fill: time ranges are keyed by the
        // rule's own id, locations by the location id the rule points to. Rules sharing a key
        // share one list object, so two rules with primaryLocationId 7 both end up holding the
        // same ArrayList.
        final LongSparseArray<ArrayList<PNTimeRange>> _collectionTimeRanges = new LongSparseArray<ArrayList<PNTimeRange>>();
        final LongSparseArray<ArrayList<PNLocation>> _collectionPrimaryLocations = new LongSparseArray<ArrayList<PNLocation>>();
        final LongSparseArray<ArrayList<PNLocation>> _collectionSecondaryLocations = new LongSparseArray<ArrayList<PNLocation>>();
        // First pass only gathers keys, one empty list per distinct non-null key; null keys are
        // skipped so they never reach an IN clause.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey;
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            // The get-then-put keeps the first list for a repeated key, so a key seen on three
            // rows still yields one map entry and one bound parameter.
            if (_collectionTimeRanges.get(_tmpKey) == null) {
              _collectionTimeRanges.put(_tmpKey, new ArrayList<PNTimeRange>());
            }
          }
          if (!_cursor.isNull(_cursorIndexOfPrimaryLocationId)) {
            final long _tmpKey_1;
            _tmpKey_1 = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            if (_collectionPrimaryLocations.get(_tmpKey_1) == null) {
              _collectionPrimaryLocations.put(_tmpKey_1, new ArrayList<PNLocation>());
            }
          }
          if (!_cursor.isNull(_cursorIndexOfSecondaryLocationId)) {
            final long _tmpKey_2;
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            if (_collectionSecondaryLocations.get(_tmpKey_2) == null) {
              _collectionSecondaryLocations.put(_tmpKey_2, new ArrayList<PNLocation>());
            }
          }
        }
        // Rewinds to before the first row so the second pass's moveToNext starts at row 0; without
        // it the building loop would see no rows at all.
        _cursor.moveToPosition(-1);
        // The helpers must run before the second pass, because they fill the lists in place and
        // the items built below keep references to those same lists. Primary and secondary
        // locations use separate maps, so a location id that appears in both is loaded into two
        // separate lists.
        __fetchRelationshipPNTameRangeAscomScopeAftermarketAppPoiDbEntitiesPNTimeRange(_collectionTimeRanges);
        __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_collectionPrimaryLocations);
        __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_collectionSecondaryLocations);
        // Presized to the row count, since exactly one item is added per row.
        final List<PNRuleFullSet> _result = new ArrayList<PNRuleFullSet>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final PNRuleFullSet _item;
          final PNRule _tmpRule;
          // A PNRule is built only when at least one of its columns is non-null; a row with every
          // column null yields an item whose rule is null but whose three lists are still empty,
          // non-null lists.
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfRuleId) && _cursor.isNull(_cursorIndexOfVehicleId) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfPrimaryLocationId) && _cursor.isNull(_cursorIndexOfSecondaryLocationId) && _cursor.isNull(_cursorIndexOfTimeToReachSecondaryLocation) && _cursor.isNull(_cursorIndexOfPushEnabled) && _cursor.isNull(_cursorIndexOfMailEnabled) && _cursor.isNull(_cursorIndexOfCooldown)) {
            _tmpRule = null;
          } else {
            _tmpRule = new PNRule();
            _tmpRule.id = _cursor.getLong(_cursorIndexOfId);
            _tmpRule.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
            _tmpRule.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            // Booleans are stored as integers: any non-zero value reads as true, so 1 and 2 both
            // give true and only 0 gives false; pushEnabled and mailEnabled below follow the same
            // rule.
            _tmpRule.enabled = _tmp != 0;
            _tmpRule.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            _tmpRule.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            _tmpRule.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
            _tmpRule.pushEnabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
            _tmpRule.mailEnabled = _tmp_2 != 0;
            // cooldown is the only column checked for null before reading, so a NULL value stays
            // null in the boxed field instead of going through getInt.
            if (_cursor.isNull(_cursorIndexOfCooldown)) {
              _tmpRule.cooldown = null;
            } else {
              _tmpRule.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
            }
          }
          // Looks up the list filled for this row's id; if the id is null or has no entry, a fresh
          // empty list is used, so timeRanges is never null.
          ArrayList<PNTimeRange> _tmpTimeRangesCollection = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_3;
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
            _tmpTimeRangesCollection = _collectionTimeRanges.get(_tmpKey_3);
          }
          if (_tmpTimeRangesCollection == null) {
            _tmpTimeRangesCollection = new ArrayList<PNTimeRange>();
          }
          // Same lookup for the primary location list, keyed by primaryLocationId, with the same
          // empty-list fallback.
          ArrayList<PNLocation> _tmpPrimaryLocationsCollection = null;
          if (!_cursor.isNull(_cursorIndexOfPrimaryLocationId)) {
            final long _tmpKey_4;
            _tmpKey_4 = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            _tmpPrimaryLocationsCollection = _collectionPrimaryLocations.get(_tmpKey_4);
          }
          if (_tmpPrimaryLocationsCollection == null) {
            _tmpPrimaryLocationsCollection = new ArrayList<PNLocation>();
          }
          // Same lookup for the secondary location list, keyed by secondaryLocationId.
          ArrayList<PNLocation> _tmpSecondaryLocationsCollection = null;
          if (!_cursor.isNull(_cursorIndexOfSecondaryLocationId)) {
            final long _tmpKey_5;
            _tmpKey_5 = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            _tmpSecondaryLocationsCollection = _collectionSecondaryLocations.get(_tmpKey_5);
          }
          if (_tmpSecondaryLocationsCollection == null) {
            _tmpSecondaryLocationsCollection = new ArrayList<PNLocation>();
          }
          _item = new PNRuleFullSet();
          _item.rule = _tmpRule;
          _item.timeRanges = _tmpTimeRangesCollection;
          _item.primaryLocations = _tmpPrimaryLocationsCollection;
          _item.secondaryLocations = _tmpSecondaryLocationsCollection;
          _result.add(_item);
        }
        // Reached only after every row has been turned into an item, so endTransaction below
        // closes a transaction that is marked successful.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Closing the cursor and releasing the pooled statement happen even if building an item
        // throws; neither is used after this.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns a LiveData that runs the same query and assembly as getAll when it becomes active, and
   * again each time PNTameRange, PNLocation or PNRule is invalidated. Observers therefore see
   * rules, time ranges and locations refreshed when any of the three tables changes. Calling this
   * method runs no query; all work happens inside the Callable.
   */
  @Override
  public LiveData<List<PNRuleFullSet>> getAllSync() {
    final String _sql = "SELECT * FROM PNRule";
    // The statement is acquired once here and reused by every rerun of the Callable, which is why
    // it is released in finalize rather than after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list names every table the Callable reads, including both relation tables, so a
    // change to a time range or location also triggers a refresh; true asks Room to run the
    // Callable in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PNTameRange","PNLocation","PNRule"}, true, new Callable<List<PNRuleFullSet>>() {
      @Override
      public List<PNRuleFullSet> call() throws Exception {
        // The explicit transaction keeps the main query and the three relation queries of one run
        // consistent with each other.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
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
            // Fresh maps on every run, so lists handed out in an earlier emission are never
            // refilled or shared by a later one.
            final LongSparseArray<ArrayList<PNTimeRange>> _collectionTimeRanges = new LongSparseArray<ArrayList<PNTimeRange>>();
            final LongSparseArray<ArrayList<PNLocation>> _collectionPrimaryLocations = new LongSparseArray<ArrayList<PNLocation>>();
            final LongSparseArray<ArrayList<PNLocation>> _collectionSecondaryLocations = new LongSparseArray<ArrayList<PNLocation>>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfId)) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                if (_collectionTimeRanges.get(_tmpKey) == null) {
                  _collectionTimeRanges.put(_tmpKey, new ArrayList<PNTimeRange>());
                }
              }
              if (!_cursor.isNull(_cursorIndexOfPrimaryLocationId)) {
                final long _tmpKey_1;
                _tmpKey_1 = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
                if (_collectionPrimaryLocations.get(_tmpKey_1) == null) {
                  _collectionPrimaryLocations.put(_tmpKey_1, new ArrayList<PNLocation>());
                }
              }
              if (!_cursor.isNull(_cursorIndexOfSecondaryLocationId)) {
                final long _tmpKey_2;
                _tmpKey_2 = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
                if (_collectionSecondaryLocations.get(_tmpKey_2) == null) {
                  _collectionSecondaryLocations.put(_tmpKey_2, new ArrayList<PNLocation>());
                }
              }
            }
            // Same rewind as in getAll; both the key pass and the build pass must see every row.
            _cursor.moveToPosition(-1);
            __fetchRelationshipPNTameRangeAscomScopeAftermarketAppPoiDbEntitiesPNTimeRange(_collectionTimeRanges);
            __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_collectionPrimaryLocations);
            __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_collectionSecondaryLocations);
            final List<PNRuleFullSet> _result = new ArrayList<PNRuleFullSet>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final PNRuleFullSet _item;
              final PNRule _tmpRule;
              // Same all-null rule as getAll: a rule object is created only when some PNRule
              // column holds a value.
              if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfRuleId) && _cursor.isNull(_cursorIndexOfVehicleId) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfPrimaryLocationId) && _cursor.isNull(_cursorIndexOfSecondaryLocationId) && _cursor.isNull(_cursorIndexOfTimeToReachSecondaryLocation) && _cursor.isNull(_cursorIndexOfPushEnabled) && _cursor.isNull(_cursorIndexOfMailEnabled) && _cursor.isNull(_cursorIndexOfCooldown)) {
                _tmpRule = null;
              } else {
                _tmpRule = new PNRule();
                _tmpRule.id = _cursor.getLong(_cursorIndexOfId);
                _tmpRule.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
                _tmpRule.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfEnabled);
                _tmpRule.enabled = _tmp != 0;
                _tmpRule.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
                _tmpRule.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
                _tmpRule.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
                _tmpRule.pushEnabled = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
                _tmpRule.mailEnabled = _tmp_2 != 0;
                if (_cursor.isNull(_cursorIndexOfCooldown)) {
                  _tmpRule.cooldown = null;
                } else {
                  _tmpRule.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
                }
              }
              // Same per-row lookups as getAll, each falling back to a new empty list when the key
              // is null or unmatched.
              ArrayList<PNTimeRange> _tmpTimeRangesCollection = null;
              if (!_cursor.isNull(_cursorIndexOfId)) {
                final long _tmpKey_3;
                _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
                _tmpTimeRangesCollection = _collectionTimeRanges.get(_tmpKey_3);
              }
              if (_tmpTimeRangesCollection == null) {
                _tmpTimeRangesCollection = new ArrayList<PNTimeRange>();
              }
              ArrayList<PNLocation> _tmpPrimaryLocationsCollection = null;
              if (!_cursor.isNull(_cursorIndexOfPrimaryLocationId)) {
                final long _tmpKey_4;
                _tmpKey_4 = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
                _tmpPrimaryLocationsCollection = _collectionPrimaryLocations.get(_tmpKey_4);
              }
              if (_tmpPrimaryLocationsCollection == null) {
                _tmpPrimaryLocationsCollection = new ArrayList<PNLocation>();
              }
              ArrayList<PNLocation> _tmpSecondaryLocationsCollection = null;
              if (!_cursor.isNull(_cursorIndexOfSecondaryLocationId)) {
                final long _tmpKey_5;
                _tmpKey_5 = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
                _tmpSecondaryLocationsCollection = _collectionSecondaryLocations.get(_tmpKey_5);
              }
              if (_tmpSecondaryLocationsCollection == null) {
                _tmpSecondaryLocationsCollection = new ArrayList<PNLocation>();
              }
              _item = new PNRuleFullSet();
              _item.rule = _tmpRule;
              _item.timeRanges = _tmpTimeRangesCollection;
              _item.primaryLocations = _tmpPrimaryLocationsCollection;
              _item.secondaryLocations = _tmpSecondaryLocationsCollection;
              _result.add(_item);
            }
            // Marks this run's transaction successful just before its result is handed back for
            // the LiveData to emit.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // Only the cursor is closed here; releasing the statement at this point would break
            // later reruns that reuse it.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Returns the shared statement to Room's pool once this Callable is garbage-collected, which
      // cannot happen while the LiveData still references it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the rule whose id equals the argument, with its time ranges and locations, or null
   * when no row matches. With LIMIT 1 at most one row is read, so each key map holds at most one
   * key and each helper binds at most one parameter.
   */
  @Override
  public PNRuleFullSet getRuleById(final long id) {
    final String _sql = "SELECT * FROM PNRule WHERE id=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the id to the single placeholder; SQLite parameters are numbered from 1.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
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
        // The two-pass approach is kept even for one row: the first pass registers that row's keys
        // so the helpers know what to load.
        final LongSparseArray<ArrayList<PNTimeRange>> _collectionTimeRanges = new LongSparseArray<ArrayList<PNTimeRange>>();
        final LongSparseArray<ArrayList<PNLocation>> _collectionPrimaryLocations = new LongSparseArray<ArrayList<PNLocation>>();
        final LongSparseArray<ArrayList<PNLocation>> _collectionSecondaryLocations = new LongSparseArray<ArrayList<PNLocation>>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey;
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            if (_collectionTimeRanges.get(_tmpKey) == null) {
              _collectionTimeRanges.put(_tmpKey, new ArrayList<PNTimeRange>());
            }
          }
          if (!_cursor.isNull(_cursorIndexOfPrimaryLocationId)) {
            final long _tmpKey_1;
            _tmpKey_1 = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            if (_collectionPrimaryLocations.get(_tmpKey_1) == null) {
              _collectionPrimaryLocations.put(_tmpKey_1, new ArrayList<PNLocation>());
            }
          }
          if (!_cursor.isNull(_cursorIndexOfSecondaryLocationId)) {
            final long _tmpKey_2;
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            if (_collectionSecondaryLocations.get(_tmpKey_2) == null) {
              _collectionSecondaryLocations.put(_tmpKey_2, new ArrayList<PNLocation>());
            }
          }
        }
        // Rewind so moveToFirst below reads the same row the key pass saw.
        _cursor.moveToPosition(-1);
        __fetchRelationshipPNTameRangeAscomScopeAftermarketAppPoiDbEntitiesPNTimeRange(_collectionTimeRanges);
        __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_collectionPrimaryLocations);
        __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_collectionSecondaryLocations);
        final PNRuleFullSet _result;
        // moveToFirst returns false on an empty cursor, which is the no-match case. Since id=?
        // never matches a NULL id, a returned row always has an id, so it never takes the all-null
        // branch and the rule is non-null whenever the result is.
        if (_cursor.moveToFirst()) {
          final PNRule _tmpRule;
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfRuleId) && _cursor.isNull(_cursorIndexOfVehicleId) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfPrimaryLocationId) && _cursor.isNull(_cursorIndexOfSecondaryLocationId) && _cursor.isNull(_cursorIndexOfTimeToReachSecondaryLocation) && _cursor.isNull(_cursorIndexOfPushEnabled) && _cursor.isNull(_cursorIndexOfMailEnabled) && _cursor.isNull(_cursorIndexOfCooldown)) {
            _tmpRule = null;
          } else {
            _tmpRule = new PNRule();
            _tmpRule.id = _cursor.getLong(_cursorIndexOfId);
            _tmpRule.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
            _tmpRule.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpRule.enabled = _tmp != 0;
            _tmpRule.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            _tmpRule.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            _tmpRule.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
            _tmpRule.pushEnabled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
            _tmpRule.mailEnabled = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfCooldown)) {
              _tmpRule.cooldown = null;
            } else {
              _tmpRule.cooldown = _cursor.getInt(_cursorIndexOfCooldown);
            }
          }
          // Same lookups as getAll; an unmatched key still gives an empty list rather than null.
          ArrayList<PNTimeRange> _tmpTimeRangesCollection = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_3;
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
            _tmpTimeRangesCollection = _collectionTimeRanges.get(_tmpKey_3);
          }
          if (_tmpTimeRangesCollection == null) {
            _tmpTimeRangesCollection = new ArrayList<PNTimeRange>();
          }
          ArrayList<PNLocation> _tmpPrimaryLocationsCollection = null;
          if (!_cursor.isNull(_cursorIndexOfPrimaryLocationId)) {
            final long _tmpKey_4;
            _tmpKey_4 = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            _tmpPrimaryLocationsCollection = _collectionPrimaryLocations.get(_tmpKey_4);
          }
          if (_tmpPrimaryLocationsCollection == null) {
            _tmpPrimaryLocationsCollection = new ArrayList<PNLocation>();
          }
          ArrayList<PNLocation> _tmpSecondaryLocationsCollection = null;
          if (!_cursor.isNull(_cursorIndexOfSecondaryLocationId)) {
            final long _tmpKey_5;
            _tmpKey_5 = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            _tmpSecondaryLocationsCollection = _collectionSecondaryLocations.get(_tmpKey_5);
          }
          if (_tmpSecondaryLocationsCollection == null) {
            _tmpSecondaryLocationsCollection = new ArrayList<PNLocation>();
          }
          _result = new PNRuleFullSet();
          _result.rule = _tmpRule;
          _result.timeRanges = _tmpTimeRangesCollection;
          _result.primaryLocations = _tmpPrimaryLocationsCollection;
          _result.secondaryLocations = _tmpSecondaryLocationsCollection;
        } else {
          // No matching row yields null rather than an empty PNRuleFullSet, so callers must check
          // for null.
          _result = null;
        }
        // Marked successful only after the single item, or null, has been decided.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills each list in the map with the PNTameRange rows whose ruleId equals that list's key; keys
   * with no matching rows keep their empty list. It issues one IN query per batch and opens no
   * transaction of its own, so the caller's transaction covers it.
   */
  private void __fetchRelationshipPNTameRangeAscomScopeAftermarketAppPoiDbEntitiesPNTimeRange(
      final LongSparseArray<ArrayList<PNTimeRange>> _map) {
    // An empty map means no row had a non-null id; returning early avoids building an IN () clause
    // with no placeholders.
    if (_map.isEmpty()) {
      return;
    }
    // Split large key sets into batches that fit SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Batches copy keys together with the caller's own list references into a smaller map and
      // recurse, so each sub-call fills the original lists directly. If the limit is 999, a map of
      // 2,100 keys is handled as batches of 999, 999 and 102, the last one flushed after the loop.
      LongSparseArray<ArrayList<PNTimeRange>> _tmpInnerMap = new LongSparseArray<ArrayList<PNTimeRange>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // keyAt visits LongSparseArray keys in ascending order, so each batch covers a run of
        // consecutive keys.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipPNTameRangeAscomScopeAftermarketAppPoiDbEntitiesPNTimeRange(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PNTimeRange>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the final partial batch; when the size is an exact multiple of the limit, _tmpIndex
      // is 0 here and no empty batch is sent.
      if(_tmpIndex > 0) {
        __fetchRelationshipPNTameRangeAscomScopeAftermarketAppPoiDbEntitiesPNTimeRange(_tmpInnerMap);
      }
      // Returning here is required: the recursive calls have already filled every list, and
      // falling through would bind more parameters than the limit in a single query.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`ruleId`,`startTime`,`endTime`,`days`,`repeating` FROM `PNTameRange` WHERE `ruleId` IN (");
    final int _inputSize = _map.size();
    // Appends one comma-separated ? per key, so three keys give IN (?,?,?) and the statement has
    // exactly _inputSize parameters.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The IN list is the only source of parameters, so the argument count equals the key count.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the keys in map order to parameters 1 through _inputSize.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 for a missing column; without a ruleId column no row can be
      // matched to a list, so every list stays empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ruleId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndex(_cursor, "ruleId");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndex(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndex(_cursor, "endTime");
      final int _cursorIndexOfDays = CursorUtil.getColumnIndex(_cursor, "days");
      final int _cursorIndexOfRepeating = CursorUtil.getColumnIndex(_cursor, "repeating");
      while (_cursor.moveToNext()) {
        // Rows with a NULL ruleId are skipped, and so is any ruleId absent from the map, so each
        // list receives only its own rule's rows.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<PNTimeRange> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final PNTimeRange _item_1;
            _item_1 = new PNTimeRange();
            // Each field is set only when its column was found; otherwise it keeps whatever
            // default PNTimeRange gives it.
            if (_cursorIndexOfId != -1) {
              _item_1.id = _cursor.getLong(_cursorIndexOfId);
            }
            if (_cursorIndexOfRuleId != -1) {
              _item_1.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
            }
            if (_cursorIndexOfStartTime != -1) {
              _item_1.startTime = _cursor.getInt(_cursorIndexOfStartTime);
            }
            if (_cursorIndexOfEndTime != -1) {
              _item_1.endTime = _cursor.getInt(_cursorIndexOfEndTime);
            }
            if (_cursorIndexOfDays != -1) {
              // days is stored as a string and turned into a list of integers by
              // IntegerListConverter.fromString.
              _item_1.days = IntegerListConverter.fromString(_cursor.getString(_cursorIndexOfDays));
            }
            if (_cursorIndexOfRepeating != -1) {
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfRepeating);
              // Same integer-to-boolean rule as the rule flags: non-zero means repeating.
              _item_1.repeating = _tmp_1 != 0;
            }
            // Appends to the list the caller's result already holds; rows arrive in whatever order
            // SQLite returns them, since the query has no ORDER BY.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed in finally, which includes the early return for a missing key column.
      _cursor.close();
    }
  }

  /**
   * Fills each list in the map with the PNLocation rows whose id equals that list's key; a key
   * with no PNLocation row keeps its empty list. The read methods call it twice per query, once
   * with primary and once with secondary location keys, each in its own map.
   */
  private void __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(
      final LongSparseArray<ArrayList<PNLocation>> _map) {
    // No row had a non-null location id for this map, so there is nothing to query.
    if (_map.isEmpty()) {
      return;
    }
    // Split large key sets into batches that fit SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Same batching as the time range helper: keys and their existing lists are copied into maps
      // of at most MAX_BIND_PARAMETER_CNT entries, and each full batch is fetched recursively.
      LongSparseArray<ArrayList<PNLocation>> _tmpInnerMap = new LongSparseArray<ArrayList<PNLocation>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PNLocation>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial batch; skipped when the key count divides evenly by the limit.
      if(_tmpIndex > 0) {
        __fetchRelationshipPNLocationAscomScopeAftermarketAppPoiDbEntitiesPNLocation(_tmpInnerMap);
      }
      // Every key was handled by a recursive call, so no single oversized query is built.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`name`,`latitude`,`longitude`,`radius`,`address` FROM `PNLocation` WHERE `id` IN (");
    final int _inputSize = _map.size();
    // One placeholder per location id, matching the number of keys bound below.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The match column is the location's own id, so the key and the id field come from the same
      // column.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndex(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndex(_cursor, "longitude");
      final int _cursorIndexOfRadius = CursorUtil.getColumnIndex(_cursor, "radius");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndex(_cursor, "address");
      while (_cursor.moveToNext()) {
        // Rows with a NULL id, or an id not requested in this map, are ignored.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<PNLocation> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final PNLocation _item_1;
            _item_1 = new PNLocation();
            if (_cursorIndexOfId != -1) {
              _item_1.id = _cursor.getLong(_cursorIndexOfId);
            }
            if (_cursorIndexOfName != -1) {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            // Coordinates and radius are read as doubles, each only when its column is present.
            if (_cursorIndexOfLatitude != -1) {
              _item_1.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            }
            if (_cursorIndexOfLongitude != -1) {
              _item_1.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            }
            if (_cursorIndexOfRadius != -1) {
              _item_1.radius = _cursor.getDouble(_cursorIndexOfRadius);
            }
            if (_cursorIndexOfAddress != -1) {
              _item_1.address = _cursor.getString(_cursorIndexOfAddress);
            }
            // Rules that share a location id hold the same list, so this location is added once
            // and is seen by all of them.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closed in finally so an exception while reading a row, or the early return, still frees
      // the cursor.
      _cursor.close();
    }
  }
}

/*
 * Reads locations from the PNLocation table together with the PNRule rows that point at each
 * location, either as primary or as secondary location. Each public query runs inside one database
 * transaction. It first passes over the location rows and registers each id as a key with an empty
 * list in two LongSparseArray maps. It then calls the two private fetch methods, which query
 * PNRule with an IN list over those keys and append each matching rule to the list of its key. A
 * second pass over the same cursor then builds the PNLocationWithRules results, so the key pass
 * must come before the fetch calls, and the fetch calls before the build pass.
 */
package com.veldevan.aftermarket.app.poi.db.daos;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.app.poi.db.relations.PNLocationWithRules;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PNLocationWithRulesDao over the RoomDatabase given at construction. It keeps no other
 * state, so each call builds its own maps, statement and cursor.
 */
public final class PNLocationWithRulesDao_Impl implements PNLocationWithRulesDao {
  /**
   * Database used for every query and for the transaction calls; each public method begins and
   * ends its own transaction on it.
   */
  private final RoomDatabase __db;

  public PNLocationWithRulesDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<PNLocationWithRules> getAll() {
    final String _sql = "SELECT * FROM PNLocation";
    // The second argument of acquire is the number of bind arguments, zero here; the statement is
    // released in the inner finally once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The check runs before the blocking transaction opens. That one transaction covers the
    // location query and both rule queries, so rules are read from the same database state as the
    // locations they are attached to.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // getColumnIndexOrThrow throws if a column is missing. The fetch methods use
        // getColumnIndex instead and tolerate absent columns.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "radius");
        final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
        // Both maps are keyed by location id. The fetch methods only add to lists whose key is
        // already present, so the keys registered in the first pass decide which locations get
        // rules.
        final LongSparseArray<ArrayList<PNRule>> _collectionPrimaryRules = new LongSparseArray<ArrayList<PNRule>>();
        final LongSparseArray<ArrayList<PNRule>> _collectionSecondaryRules = new LongSparseArray<ArrayList<PNRule>>();
        // First pass: registers an empty list for each distinct non-null id in both maps.
        // Duplicate ids reuse the existing list, so two rows with id 7 share one list and the
        // rules for 7 are fetched once.
        while (_cursor.moveToNext()) {
          long _tmpKey;
          // A row with a null id registers no key; the build pass later gives it fresh empty
          // lists.
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<PNRule> _tmpPrimaryRulesCollection = _collectionPrimaryRules.get(_tmpKey);
            if (_tmpPrimaryRulesCollection == null) {
              _tmpPrimaryRulesCollection = new ArrayList<PNRule>();
              _collectionPrimaryRules.put(_tmpKey, _tmpPrimaryRulesCollection);
            }
          }
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<PNRule> _tmpSecondaryRulesCollection = _collectionSecondaryRules.get(_tmpKey);
            if (_tmpSecondaryRulesCollection == null) {
              _tmpSecondaryRulesCollection = new ArrayList<PNRule>();
              _collectionSecondaryRules.put(_tmpKey, _tmpSecondaryRulesCollection);
            }
          }
        }
        // Rewinds to before the first row, so the second loop, which advances with moveToNext,
        // starts again at the first row.
        _cursor.moveToPosition(-1);
        // Fills the primary map from rules whose primaryLocationId is among the collected ids; the
        // next call does the same with secondaryLocationId. Both must finish before the build pass
        // reads the lists.
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule(_collectionPrimaryRules);
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule_1(_collectionSecondaryRules);
        // Sized to the row count, since each cursor row adds exactly one item.
        final List<PNLocationWithRules> _result = new ArrayList<PNLocationWithRules>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final PNLocationWithRules _item;
          final PNLocation _tmpLocation;
          // The location object is null only when all six columns are null; otherwise all six
          // fields are copied from the row.
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius) && _cursor.isNull(_cursorIndexOfAddress)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = new PNLocation();
            _tmpLocation.id = _cursor.getLong(_cursorIndexOfId);
            _tmpLocation.name = _cursor.getString(_cursorIndexOfName);
            _tmpLocation.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _tmpLocation.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _tmpLocation.radius = _cursor.getDouble(_cursorIndexOfRadius);
            _tmpLocation.address = _cursor.getString(_cursorIndexOfAddress);
          }
          final ArrayList<PNRule> _tmpPrimaryRulesCollection_1;
          // Looks up the list that the fetch filled for this id. A null id yields null here.
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpPrimaryRulesCollection_1 = _collectionPrimaryRules.get(_tmpKey_1);
          } else {
            _tmpPrimaryRulesCollection_1 = null;
          }
          ArrayList<PNRule> _tmpPrimaryRulesCollection_2 = _tmpPrimaryRulesCollection_1;
          // Falls back to a new empty list, so primaryRules is never null, even when no rule
          // points at this location.
          if (_tmpPrimaryRulesCollection_2 == null) {
            _tmpPrimaryRulesCollection_2 = new ArrayList<PNRule>();
          }
          final ArrayList<PNRule> _tmpSecondaryRulesCollection_1;
          // Same lookup in the secondary map, which was filled by matching secondaryLocationId.
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            _tmpSecondaryRulesCollection_1 = _collectionSecondaryRules.get(_tmpKey_2);
          } else {
            _tmpSecondaryRulesCollection_1 = null;
          }
          ArrayList<PNRule> _tmpSecondaryRulesCollection_2 = _tmpSecondaryRulesCollection_1;
          if (_tmpSecondaryRulesCollection_2 == null) {
            _tmpSecondaryRulesCollection_2 = new ArrayList<PNRule>();
          }
          // Rows with the same id receive the same list instances, because both come from the
          // shared maps.
          _item = new PNLocationWithRules();
          _item.location = _tmpLocation;
          _item.primaryRules = _tmpPrimaryRulesCollection_2;
          _item.secondaryRules = _tmpSecondaryRulesCollection_2;
          _result.add(_item);
        }
        // Marking success here commits the transaction when endTransaction runs; if anything above
        // throws, this line is skipped and the transaction is rolled back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the statement released on both success and failure, before
        // endTransaction runs in the outer finally.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PNLocationWithRules getLocationWithName(final String locationName) {
    final String _sql = "SELECT * FROM PNLocation WHERE name=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind indices start at 1. A null name binds SQL NULL, and because name=NULL is never true in
    // SQL, no row matches and the method returns null.
    if (locationName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, locationName);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "radius");
        final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
        final LongSparseArray<ArrayList<PNRule>> _collectionPrimaryRules = new LongSparseArray<ArrayList<PNRule>>();
        final LongSparseArray<ArrayList<PNRule>> _collectionSecondaryRules = new LongSparseArray<ArrayList<PNRule>>();
        // Only the single row allowed by LIMIT 1 can register a key, so each map holds at most one
        // entry.
        while (_cursor.moveToNext()) {
          long _tmpKey;
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<PNRule> _tmpPrimaryRulesCollection = _collectionPrimaryRules.get(_tmpKey);
            if (_tmpPrimaryRulesCollection == null) {
              _tmpPrimaryRulesCollection = new ArrayList<PNRule>();
              _collectionPrimaryRules.put(_tmpKey, _tmpPrimaryRulesCollection);
            }
          }
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<PNRule> _tmpSecondaryRulesCollection = _collectionSecondaryRules.get(_tmpKey);
            if (_tmpSecondaryRulesCollection == null) {
              _tmpSecondaryRulesCollection = new ArrayList<PNRule>();
              _collectionSecondaryRules.put(_tmpKey, _tmpSecondaryRulesCollection);
            }
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule(_collectionPrimaryRules);
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule_1(_collectionSecondaryRules);
        final PNLocationWithRules _result;
        // moveToFirst both rewinds and tests for a row: an empty cursor leaves _result null.
        if (_cursor.moveToFirst()) {
          final PNLocation _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius) && _cursor.isNull(_cursorIndexOfAddress)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = new PNLocation();
            _tmpLocation.id = _cursor.getLong(_cursorIndexOfId);
            _tmpLocation.name = _cursor.getString(_cursorIndexOfName);
            _tmpLocation.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _tmpLocation.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _tmpLocation.radius = _cursor.getDouble(_cursorIndexOfRadius);
            _tmpLocation.address = _cursor.getString(_cursorIndexOfAddress);
          }
          final ArrayList<PNRule> _tmpPrimaryRulesCollection_1;
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpPrimaryRulesCollection_1 = _collectionPrimaryRules.get(_tmpKey_1);
          } else {
            _tmpPrimaryRulesCollection_1 = null;
          }
          ArrayList<PNRule> _tmpPrimaryRulesCollection_2 = _tmpPrimaryRulesCollection_1;
          if (_tmpPrimaryRulesCollection_2 == null) {
            _tmpPrimaryRulesCollection_2 = new ArrayList<PNRule>();
          }
          final ArrayList<PNRule> _tmpSecondaryRulesCollection_1;
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            _tmpSecondaryRulesCollection_1 = _collectionSecondaryRules.get(_tmpKey_2);
          } else {
            _tmpSecondaryRulesCollection_1 = null;
          }
          ArrayList<PNRule> _tmpSecondaryRulesCollection_2 = _tmpSecondaryRulesCollection_1;
          if (_tmpSecondaryRulesCollection_2 == null) {
            _tmpSecondaryRulesCollection_2 = new ArrayList<PNRule>();
          }
          // The result carries the location and both lists, which are empty rather than null when
          // no rule refers to it.
          _result = new PNLocationWithRules();
          _result.location = _tmpLocation;
          _result.primaryRules = _tmpPrimaryRulesCollection_2;
          _result.secondaryRules = _tmpSecondaryRulesCollection_2;
        } else {
          _result = null;
        }
        // Marks the transaction successful even when _result is null, since an empty lookup is not
        // an error.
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

  @Override
  public PNLocationWithRules getLocationWithId(final long id) {
    final String _sql = "SELECT * FROM PNLocation WHERE id=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "radius");
        final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
        final LongSparseArray<ArrayList<PNRule>> _collectionPrimaryRules = new LongSparseArray<ArrayList<PNRule>>();
        final LongSparseArray<ArrayList<PNRule>> _collectionSecondaryRules = new LongSparseArray<ArrayList<PNRule>>();
        // LIMIT 1 means at most one id is registered in each map.
        while (_cursor.moveToNext()) {
          long _tmpKey;
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<PNRule> _tmpPrimaryRulesCollection = _collectionPrimaryRules.get(_tmpKey);
            if (_tmpPrimaryRulesCollection == null) {
              _tmpPrimaryRulesCollection = new ArrayList<PNRule>();
              _collectionPrimaryRules.put(_tmpKey, _tmpPrimaryRulesCollection);
            }
          }
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<PNRule> _tmpSecondaryRulesCollection = _collectionSecondaryRules.get(_tmpKey);
            if (_tmpSecondaryRulesCollection == null) {
              _tmpSecondaryRulesCollection = new ArrayList<PNRule>();
              _collectionSecondaryRules.put(_tmpKey, _tmpSecondaryRulesCollection);
            }
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule(_collectionPrimaryRules);
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule_1(_collectionSecondaryRules);
        final PNLocationWithRules _result;
        // An empty cursor skips the build and the method returns null.
        if (_cursor.moveToFirst()) {
          final PNLocation _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius) && _cursor.isNull(_cursorIndexOfAddress)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = new PNLocation();
            _tmpLocation.id = _cursor.getLong(_cursorIndexOfId);
            _tmpLocation.name = _cursor.getString(_cursorIndexOfName);
            _tmpLocation.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _tmpLocation.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _tmpLocation.radius = _cursor.getDouble(_cursorIndexOfRadius);
            _tmpLocation.address = _cursor.getString(_cursorIndexOfAddress);
          }
          final ArrayList<PNRule> _tmpPrimaryRulesCollection_1;
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpPrimaryRulesCollection_1 = _collectionPrimaryRules.get(_tmpKey_1);
          } else {
            _tmpPrimaryRulesCollection_1 = null;
          }
          ArrayList<PNRule> _tmpPrimaryRulesCollection_2 = _tmpPrimaryRulesCollection_1;
          if (_tmpPrimaryRulesCollection_2 == null) {
            _tmpPrimaryRulesCollection_2 = new ArrayList<PNRule>();
          }
          final ArrayList<PNRule> _tmpSecondaryRulesCollection_1;
          if (!(_cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            _tmpSecondaryRulesCollection_1 = _collectionSecondaryRules.get(_tmpKey_2);
          } else {
            _tmpSecondaryRulesCollection_1 = null;
          }
          ArrayList<PNRule> _tmpSecondaryRulesCollection_2 = _tmpSecondaryRulesCollection_1;
          if (_tmpSecondaryRulesCollection_2 == null) {
            _tmpSecondaryRulesCollection_2 = new ArrayList<PNRule>();
          }
          _result = new PNLocationWithRules();
          _result.location = _tmpLocation;
          _result.primaryRules = _tmpPrimaryRulesCollection_2;
          _result.secondaryRules = _tmpSecondaryRulesCollection_2;
        } else {
          _result = null;
        }
        // Commits the read transaction before returning.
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
   * Appends to each list in _map every PNRule whose primaryLocationId equals that list's key. Keys
   * with no matching rule keep their empty list; the method only adds to lists and never clears or
   * removes them.
   */
  private void __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule(
      final LongSparseArray<ArrayList<PNRule>> _map) {
    // With no keys there is nothing to look up, so no query is issued.
    if (_map.isEmpty()) {
      return;
    }
    // check if the size is too big, if so divide;
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<PNRule>> _tmpInnerMap = new LongSparseArray<ArrayList<PNRule>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk holds the same list objects as _map, so rules that the recursive call adds
        // appear in the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PNRule>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the remainder. When the size is an exact multiple of the limit, for example 1998
      // keys with a limit of 999, _tmpIndex is 0 here and no empty chunk is sent.
      if (_tmpIndex > 0) {
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list gets one placeholder per key; appendPlaceholders writes them comma-separated, so
    // 3 keys give ?,?,?.
    _stringBuilder.append("SELECT `id`,`ruleId`,`vehicleId`,`enabled`,`primaryLocationId`,`secondaryLocationId`,`timeToReachSecondaryLocation`,`pushEnabled`,`mailEnabled`,`cooldown` FROM `PNRule` WHERE `primaryLocationId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of keys, matching the placeholders just written.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the keys in map order to indices 1 through n, the same order as the placeholders.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // This query opens no transaction of its own; it runs inside the one that each public method
    // opens before calling it.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If the key column is absent, rows cannot be grouped, so the method returns and every list
      // stays empty. The other columns also use getColumnIndex, and a -1 index leaves that PNRule
      // field at its default.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "primaryLocationId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndex(_cursor, "ruleId");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndex(_cursor, "vehicleId");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndex(_cursor, "enabled");
      final int _cursorIndexOfPrimaryLocationId = CursorUtil.getColumnIndex(_cursor, "primaryLocationId");
      final int _cursorIndexOfSecondaryLocationId = CursorUtil.getColumnIndex(_cursor, "secondaryLocationId");
      final int _cursorIndexOfTimeToReachSecondaryLocation = CursorUtil.getColumnIndex(_cursor, "timeToReachSecondaryLocation");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndex(_cursor, "pushEnabled");
      final int _cursorIndexOfMailEnabled = CursorUtil.getColumnIndex(_cursor, "mailEnabled");
      final int _cursorIndexOfCooldown = CursorUtil.getColumnIndex(_cursor, "cooldown");
      // The order of rules within a list follows the cursor order, and the query has no ORDER BY.
      while (_cursor.moveToNext()) {
        // A rule with a null primaryLocationId belongs to no location and is skipped.
        if (!(_cursor.isNull(_itemKeyIndex))) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<PNRule> _tmpRelation = _map.get(_tmpKey);
          // The IN filter already limits rows to keys in _map; this check skips any row whose key
          // still has no list.
          if (_tmpRelation != null) {
            final PNRule _item_1 = new PNRule();
            if (_cursorIndexOfId != -1) {
              _item_1.id = _cursor.getLong(_cursorIndexOfId);
            }
            if (_cursorIndexOfRuleId != -1) {
              _item_1.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
            }
            if (_cursorIndexOfVehicleId != -1) {
              // vehicleId is read as an int, while id, ruleId and the location ids are read as
              // longs.
              _item_1.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            }
            if (_cursorIndexOfEnabled != -1) {
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfEnabled);
              // SQLite stores booleans as integers, and any nonzero value reads as true: 1 and 2
              // both give true, 0 gives false. pushEnabled and mailEnabled below follow the same
              // rule.
              _item_1.enabled = _tmp != 0;
            }
            if (_cursorIndexOfPrimaryLocationId != -1) {
              _item_1.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            }
            if (_cursorIndexOfSecondaryLocationId != -1) {
              _item_1.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            }
            if (_cursorIndexOfTimeToReachSecondaryLocation != -1) {
              _item_1.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
            }
            if (_cursorIndexOfPushEnabled != -1) {
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
              _item_1.pushEnabled = _tmp_1 != 0;
            }
            if (_cursorIndexOfMailEnabled != -1) {
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
              _item_1.mailEnabled = _tmp_2 != 0;
            }
            if (_cursorIndexOfCooldown != -1) {
              // cooldown is nullable: a NULL column stays null rather than becoming 0, while a
              // stored 0 becomes 0.
              if (_cursor.isNull(_cursorIndexOfCooldown)) {
                _item_1.cooldown = null;
              } else {
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfCooldown);
                _item_1.cooldown = _tmp_3;
              }
            }
            // Each matching row adds a new PNRule object to its key's list.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed on every path, including the early return for a missing key column.
      _cursor.close();
    }
  }

  /**
   * Same as the primary fetch, except that rules are matched and grouped by secondaryLocationId. A
   * rule whose primary and secondary ids are both among the keys is added once to each map, as two
   * separate PNRule objects.
   */
  private void __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule_1(
      final LongSparseArray<ArrayList<PNRule>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // check if the size is too big, if so divide;
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<PNRule>> _tmpInnerMap = new LongSparseArray<ArrayList<PNRule>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule_1(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PNRule>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipPNRuleAscomScopeAftermarketAppPoiDbEntitiesPNRule_1(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only the WHERE column differs from the primary query; the selected columns and their mapping
    // to PNRule fields are identical.
    _stringBuilder.append("SELECT `id`,`ruleId`,`vehicleId`,`enabled`,`primaryLocationId`,`secondaryLocationId`,`timeToReachSecondaryLocation`,`pushEnabled`,`mailEnabled`,`cooldown` FROM `PNRule` WHERE `secondaryLocationId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The grouping key is secondaryLocationId; if that column is missing, every list stays
      // empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "secondaryLocationId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfRuleId = CursorUtil.getColumnIndex(_cursor, "ruleId");
      final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndex(_cursor, "vehicleId");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndex(_cursor, "enabled");
      final int _cursorIndexOfPrimaryLocationId = CursorUtil.getColumnIndex(_cursor, "primaryLocationId");
      final int _cursorIndexOfSecondaryLocationId = CursorUtil.getColumnIndex(_cursor, "secondaryLocationId");
      final int _cursorIndexOfTimeToReachSecondaryLocation = CursorUtil.getColumnIndex(_cursor, "timeToReachSecondaryLocation");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndex(_cursor, "pushEnabled");
      final int _cursorIndexOfMailEnabled = CursorUtil.getColumnIndex(_cursor, "mailEnabled");
      final int _cursorIndexOfCooldown = CursorUtil.getColumnIndex(_cursor, "cooldown");
      while (_cursor.moveToNext()) {
        // Rules with a null secondaryLocationId are skipped, so they appear in no secondary list.
        if (!(_cursor.isNull(_itemKeyIndex))) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<PNRule> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final PNRule _item_1 = new PNRule();
            if (_cursorIndexOfId != -1) {
              _item_1.id = _cursor.getLong(_cursorIndexOfId);
            }
            if (_cursorIndexOfRuleId != -1) {
              _item_1.ruleId = _cursor.getLong(_cursorIndexOfRuleId);
            }
            if (_cursorIndexOfVehicleId != -1) {
              _item_1.vehicleId = _cursor.getInt(_cursorIndexOfVehicleId);
            }
            if (_cursorIndexOfEnabled != -1) {
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfEnabled);
              _item_1.enabled = _tmp != 0;
            }
            if (_cursorIndexOfPrimaryLocationId != -1) {
              _item_1.primaryLocationId = _cursor.getLong(_cursorIndexOfPrimaryLocationId);
            }
            if (_cursorIndexOfSecondaryLocationId != -1) {
              _item_1.secondaryLocationId = _cursor.getLong(_cursorIndexOfSecondaryLocationId);
            }
            if (_cursorIndexOfTimeToReachSecondaryLocation != -1) {
              _item_1.timeToReachSecondaryLocation = _cursor.getLong(_cursorIndexOfTimeToReachSecondaryLocation);
            }
            if (_cursorIndexOfPushEnabled != -1) {
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfPushEnabled);
              _item_1.pushEnabled = _tmp_1 != 0;
            }
            if (_cursorIndexOfMailEnabled != -1) {
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfMailEnabled);
              _item_1.mailEnabled = _tmp_2 != 0;
            }
            // As in the primary fetch, a NULL cooldown stays null and a stored value is boxed into
            // the Integer field.
            if (_cursorIndexOfCooldown != -1) {
              if (_cursor.isNull(_cursorIndexOfCooldown)) {
                _item_1.cooldown = null;
              } else {
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfCooldown);
                _item_1.cooldown = _tmp_3;
              }
            }
            // The list belongs to the secondary map, so the build pass exposes it as
            // secondaryRules.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed on every path, including the early return.
      _cursor.close();
    }
  }
}

/*
 * Declares storage for PNTimeRange: varargs insert, delete and update, reading all rows or those
 * for one int rule id, and clearing.
 */
package com.veldevan.aftermarket.app.poi.db.daos;

import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;

import java.util.List;

@SuppressWarnings("unused")
public interface PNTimeRangeDao {
    void insert(PNTimeRange... pnTimeRanges);

    void delete(PNTimeRange... pnTimeRanges);

    void update(PNTimeRange... pnTimeRanges);

    List<PNTimeRange> getAll();

    List<PNTimeRange> getAllForRule(int ruleId);


    void clear();
}

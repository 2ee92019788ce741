/*
 * Declares the data access contract for PNRule records: single and batch writes, a count, lookups
 * by id or primary location, updates of single fields of one rule, and removal by ids or of all
 * rules.
 */
package com.veldevan.aftermarket.app.poi.db.daos;

import com.veldevan.aftermarket.app.poi.db.entities.PNRule;

import java.util.List;

public interface PNRuleDao {

    long insert(PNRule rule);

    void insert(PNRule... rules);

    void update(PNRule... rules);

    void delete(PNRule... rules);

    Long getRulesCount();

    List<PNRule> getAll();

    List<PNRule> getAllWithPrimaryLocation(int primaryLocationId);

    PNRule getRuleWithPrimaryLocationAndRuleId(long primaryLocationId, long ruleId);

    PNRule getRuleById(long id);

    void updateSelectedState(long id, boolean state);

    void updateReachAnotherLocationParams(long id, long locationId, long time);

    void deleteRules(Integer... ids);

    void clear();

}

/*
 * Declares reads of PNRuleFullSet: the full list, the same list as LiveData, and one by rule id.
 */
package com.veldevan.aftermarket.app.poi.db.daos;

import androidx.lifecycle.LiveData;

import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet;

import java.util.List;

public interface PNRuleFullSetDao {
    List<PNRuleFullSet> getAll();

    LiveData<List<PNRuleFullSet>> getAllSync();

    PNRuleFullSet getRuleById(long ruleId);
}

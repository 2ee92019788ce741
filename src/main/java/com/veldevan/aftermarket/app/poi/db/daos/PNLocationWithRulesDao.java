package com.veldevan.aftermarket.app.poi.db.daos;

import com.veldevan.aftermarket.app.poi.db.relations.PNLocationWithRules;

import java.util.List;

/**
 * Locations with the rules that use them as primary or secondary location.
 */
public interface PNLocationWithRulesDao {

    List<PNLocationWithRules> getAll();

    PNLocationWithRules getLocationWithName(String locationName);

    PNLocationWithRules getLocationWithId(long id);

}

/*
 * Plain holder with public fields that pairs one location with two separately kept lists of rules,
 * primary and secondary.
 */
package com.veldevan.aftermarket.app.poi.db.relations;

import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;

import java.util.List;

public class PNLocationWithRules {
    public PNLocation location;
    public List<PNRule> primaryRules;
    public List<PNRule> secondaryRules;
}

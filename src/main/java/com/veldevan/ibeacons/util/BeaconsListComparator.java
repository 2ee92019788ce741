package com.veldevan.ibeacons.util;

import com.veldevan.ibeacons.model.ScpBeacon;

import java.util.Comparator;

/**
 * Paired beacons come first. Among paired ones, in-area beacons come first, closest first, then
 * out-of-area with my car first. Unpaired beacons are ordered closest first.
 */
public class BeaconsListComparator implements Comparator<ScpBeacon> {

    @Override
    public int compare(ScpBeacon beacon1, ScpBeacon beacon2) {
        if (beacon1 == null || beacon2 == null) {
            // A null counts as equal to anything, so nulls stay where the sort leaves them.
            return 0; // At least one is null
        }

        if (beacon1.paired && !beacon2.paired) { // Paired beacons have priority over not paired ones
            return -1;
        } else if (!beacon1.paired && beacon2.paired) {
            return 1;
        } else if (beacon1.paired) { // Both are paired
            if (beacon1.isInArea && beacon2.isInArea) {
                if (beacon1.range < beacon2.range) { // On area beacons, closer are higher
                    return -1;
                } else if (beacon1.range > beacon2.range) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (beacon1.isInArea || beacon2.isInArea) { // One is not in the area
                if (beacon1.isInArea) { // On area beacons always have priority
                    return -1;
                } else {
                    return 1;
                }
            } else { // Both are out of area
                if (beacon1.isMyCar() && !beacon2.isMyCar()) { // MyCar always the highest
                    return -1;
                } else if (!beacon1.isMyCar() && beacon2.isMyCar()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            if (beacon1.range < beacon2.range) { // Closer are higher
                return -1;
            } else if (beacon1.range > beacon2.range) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}

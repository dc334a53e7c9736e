/*
 * Finds the region containing a coordinate by testing each Region constant in declaration order,
 * returning the first match, or empty for null or no match.
 */
package com.draberel.antiradar.logic.database;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.Arrays;
import java.util.Optional;

public class RegionManager {

    public static Optional<Region> getRegion(Coord coord) {
        if (coord == null) {
            return Optional.empty();
        }
        return Arrays.stream(Region.values())
                .filter(region -> region.isInZone(coord.getLatitude(), coord.getLongitude()))
                .findFirst();
    }
}

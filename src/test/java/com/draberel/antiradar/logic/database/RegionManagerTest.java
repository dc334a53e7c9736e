package com.draberel.antiradar.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draberel.antiradar.logic.location.core.Coord;

import org.junit.Test;

public class RegionManagerTest {

    private static String regionAt(double latitude, double longitude) {
        // Returns the lowercase region code, as in the cache file names, or null when no region
        // matches.
        return RegionManager.getRegion(new Coord(latitude, longitude)).map(Region::toString).orElse(null);
    }

    /** Each fix finds its own country's region, also on an island ring of a many-ring zone (Palma). */
    @Test
    public void fixFindsItsCountry() {
        assertEquals("pt", regionAt(38.7223, -9.1393)); // Lisbon
        assertEquals("ie", regionAt(53.3498, -6.2603)); // Dublin
        assertEquals("se", regionAt(67.8558, 20.2253)); // Kiruna
        assertEquals("es", regionAt(39.5696, 2.6502)); // Palma de Mallorca
    }

    /** No fix, open sea inside a zone's frame, and a country with no region give no region. */
    @Test
    public void noRegionOutsideEveryZone() {
        // A null coordinate gives an empty Optional and does not throw.
        assertFalse(RegionManager.getRegion(null).isPresent());
        assertEquals(null, regionAt(39.0, 0.5)); // sea between Valencia and the Balearics
        assertEquals(null, regionAt(54.9966, -7.3086)); // Derry, next to the Irish border
    }
}

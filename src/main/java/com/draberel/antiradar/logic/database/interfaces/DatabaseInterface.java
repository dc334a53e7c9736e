/*
 * Load state, update info, purging, and lookup of dangers within a distance of a coordinate, for a
 * danger store.
 */
package com.draberel.antiradar.logic.database.interfaces;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.UpdateInfo;
import com.draberel.antiradar.logic.location.core.Coord;

import java.util.List;

public interface DatabaseInterface {

    boolean isLoaded();

    UpdateInfo getDatabaseInfo();

    void purgeBase();

    List<Danger> getDangersNearCoordinate(Coord coord, double distance);
}

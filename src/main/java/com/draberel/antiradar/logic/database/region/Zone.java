package com.draberel.antiradar.logic.database.region;

/**
 * An area of a region: a frame for a quick rejection and a closed outline for the even-odd test.
 * Every point is a {latitude, longitude} pair.
 */
public interface Zone {

    /**
     * Two rows: {largest latitude, smallest longitude} and {smallest latitude, largest longitude}.
     */
    double[][] getFrame();

    /**
     * The outline's points in path order; the last row repeats the first.
     */
    double[][] getPolygon();
}

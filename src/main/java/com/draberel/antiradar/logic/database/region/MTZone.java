/*
 * Supplies a fixed region as a closed polygon with a two-corner frame bounding it, building fresh
 * arrays on each call.
 */
package com.draberel.antiradar.logic.database.region;

public class MTZone implements Zone
{
    public static Zone create()
    {
        return new MTZone();
    }

    @Override
    public double[][] getFrame()
    {
        // First corner pairs the polygon's largest first value with its smallest second; the other
        // pairs smallest first with largest second.
        return new double[][]{
                {36.33296, 14},
                {35.51985, 14.8561}
        };
    }

    @Override
    public double[][] getPolygon()
    {
        // The final point repeats the first, closing the ring.
        return new double[][]{
                {35.75170, 14},
                {36.26791, 14},
                {36.33296, 14.07957},
                {36.29082, 14.39231},
                {35.98808, 14.8561},
                {35.72460, 14.84002},
                {35.51985, 14.50306},
                {35.75170, 14}
        };
    }
}

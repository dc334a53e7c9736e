package com.draberel.antiradar.logic.database.region;

/**
 * Same contract as the other zones: the frame is the polygon's bounding box.
 */
public class IEZone implements Zone {

    public static Zone create() { return new IEZone(); }


    @Override
    public double[][] getFrame() {
        return new double[][]{
                {67.50085, 12.41708},
                {62.84553, 25.70000}
        };
    }

    /**
     * The frame rectangle with the corner at 67.50085 / 25.70000 cut off. The last row closes the
     * ring.
     */
    @Override
    public double[][] getPolygon() {
        return new double[][]{
                {66.59782, 25.70000},
                {67.50085, 23.60514},
                {67.50085, 12.41708},
                {62.84553, 12.41708},
                {62.84553, 25.70000},
                {66.59782, 25.70000}
        };
    }
}

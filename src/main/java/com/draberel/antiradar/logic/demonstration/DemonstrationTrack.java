/*
 * Holds a named demonstration route: a title, a description and an ordered coordinate list stored
 * as given. It can also compute the route's length.
 */
package com.draberel.antiradar.logic.demonstration;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.List;

public class DemonstrationTrack {
    public DemonstrationTrack(String title, String pathDescription, List<Coord> coordinates) {
        this.title = title;
        this.pathDescription = pathDescription;
        this.coordinates = coordinates;
    }

    public String getTitle() {
        return title;
    }

    public String getPathDescription() {
        return pathDescription;
    }

    public List<Coord> getCoordinates() {
        return coordinates;
    }

    /**
     * Sums distanceTo over each consecutive pair, in whatever unit distanceTo returns. Three
     * points give two legs, while zero or one point gives 0.
     */
    public double getTotalLength() {
        double length = 0.0;
        for (int index = 1; index < coordinates.size(); index++) {
            Coord firstCoordinate = coordinates.get(index - 1);
            Coord secondCoordinate = coordinates.get(index);
            length += firstCoordinate.distanceTo(secondCoordinate);
        }
        return length;
    }

    private final String title;
    private final String pathDescription;
    private final List<Coord> coordinates;
}

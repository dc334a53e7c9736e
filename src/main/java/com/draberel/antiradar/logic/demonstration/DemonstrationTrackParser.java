/*
 * Parses a plain-text track. The first line is the title, the second is the description, and each
 * later non-blank line is read as latitude then longitude. Lines that fail to parse are dropped. A
 * file with fewer than two lines gets an empty title or description.
 */
package com.draberel.antiradar.logic.demonstration;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradar.logic.location.core.Coord;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DemonstrationTrackParser {
    public static DemonstrationTrack trackByParsingInputStream(InputStream inputStream) {
        String fileContent = FileTools.getStringFromInputStream(inputStream);
        List<Coord> coordinates = new ArrayList<>();

        String title = null;
        String pathDescription = null;
        for (String line : fileContent.split("\n")) {
            String trimmedLine = line.trim();
            // The title and description keep the untrimmed line, unlike coordinate lines. A blank
            // first or second line is still taken as the title or description.
            if (title == null) {
                title = line;
            } else if (pathDescription == null) {
                pathDescription = line;
            } else if (trimmedLine.length() != 0) {
                Coord coordinate = coordinateFromString(trimmedLine);
                if (coordinate != null) {
                    coordinates.add(coordinate);
                }
            }
        }
        if (title == null) title = "";
        if (pathDescription == null) pathDescription = "";
        return new DemonstrationTrack(title, pathDescription, coordinates);
    }

    // Возвращает координату из строки
    private static Coord coordinateFromString(String coordString) {
        // Splits on a single comma, space or tab, so "55.1, 37.2" gives an empty second part, and
        // such a line, like any non-numeric one, is skipped.
        String[] components = coordString.split("[, \\t]");
        // At least two parts are needed, and any extra parts are ignored. For example, "55.75
        // 37.62 120" gives latitude 55.75 and longitude 37.62.
        if (components.length < 2) {
            return null;
        }

        try {
            // The first field is latitude and the second is longitude, matching the Coord
            // constructor's argument order.
            double latitude = Double.parseDouble(components[0]);
            double longitude = Double.parseDouble(components[1]);
            return new Coord(latitude, longitude);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package com.draberel.antiradar.testing;

import static org.junit.Assert.assertNotNull;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.online_db.OnlineDatabaseQuery;
import com.draberel.antiradar.logic.location.core.Coord;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Dangers put on the local Parse server by its operators, and read back the way the app reads them. */
public final class ServerDangers {

    /**
     * Shared by all tests in the process, so freshSpot is synchronized.
     */
    private static int next;

    private ServerDangers() {}

    /** A spot of its own for each test, so dangers of other tests stay out of range. */
    public static synchronized Coord freshSpot() {
        next++;
        // Latitude steps 0.2° (about 22 km) per call, so a 1 km query never reaches an earlier
        // test's dangers. For example, the third call gives 50.6. Longitude varies by up to about
        // 10° with the clock to keep separate runs apart.
        return new Coord(50 + next * 0.2, 30 + (System.nanoTime() % 1000) * 0.01);
    }

    /** A danger of that type and limit at the coordinate; linkedTo (or null) is its average-speed partner. */
    public static String create(int type, Coord at, int speedLimit, String linkedTo) {
        // The partner is written as a Parse Pointer to its Danger row. Passing null leaves the
        // field out.
        String link = linkedTo == null ? ""
                : ",\"averageSpeedRelation\":{\"__type\":\"Pointer\",\"className\":\"Danger\",\"objectId\":\"" + linkedTo + "\"}";
        // Returns the objectId the server gave the new row.
        return ServerRows.create("Danger", "{\"uuid\":\"operator\",\"type\":" + type + ",\"speed_limit\":" + speedLimit
                + ",\"direction_type\":0,\"direction\":0,\"rating\":10,\"location\":{\"__type\":\"GeoPoint\",\"latitude\":"
                + at.getLatitude() + ",\"longitude\":" + at.getLongitude() + "}" + link + "}");
    }

    /** The dangers the app's online query gets within 1 km of the coordinate. */
    public static List<Danger> near(Coord coord) {
        AtomicReference<List<Danger>> result = new AtomicReference<>();
        // perform answers through the callback, possibly on another thread, hence the
        // AtomicReference and the poll.
        new OnlineDatabaseQuery(coord, 1000).perform(result::set);
        Until.holds("dangers_request answered", () -> result.get() != null);
        return result.get();
    }

    public static Danger loaded(Coord near, String objectId) {
        for (Danger danger : near(near)) {
            if (objectId.equals(danger.getObjectIdentifier())) {
                return danger;
            }
        }
        // Always fails with the message when the danger is missing, so the return below is never
        // reached.
        assertNotNull("danger " + objectId + " not loaded", null);
        return null;
    }
}

/*
 * Simulates driving along a DemonstrationTrack by moving a virtual point toward each track
 * coordinate in turn and publishing it through setLocation on a timer. Each update tick eases
 * speed toward targetSpeed, turns course toward the next coordinate at a limited rate, steps the
 * point forward, and advances the coordinate index when the point is close enough. After the last
 * coordinate the target becomes zero, so the point slows to a stop. Permission, settings and AGPS
 * methods are stubbed so callers see a GPS source that is always ready.
 */
package com.draberel.antiradar.logic.location;

import android.app.Activity;
import android.content.Context;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;

public class DemoLocationManager extends AbstractLocationManager {
    /**
     * About 2.78 m/s (10 km/h). changeSpeedWithDelta never lets targetSpeed fall below this value.
     */
    private static final double MIN_SPEED = 10/3.6;// m/s

    private final long updateTimeInterval;
    private final DemonstrationTrack track;

    private double targetSpeed;
    private double speed;
    private final double initialSpeed;
    private final double acceleration;
    private final double rotationSpeed;
    private final double coordinatePassingError;

    private Coord coordinate;
    private double course;
    private int nextCoordinateIndex;

    
    private ScheduledResult timer = null;

    public DemoLocationManager(Context context, DemonstrationTrack track) {
        super(context, LocationManagerSettingsBuilder.builder().setDemoModeEnabled(true).build());

        this.track = track;
        updateTimeInterval = 500;// ms
        initialSpeed = 100 / 3.6;
        acceleration = 3.0;// m/s^2
        rotationSpeed = 60;// deg/s
        coordinatePassingError = 10;
        // Places the point on the first coordinate with speed zero; an empty track throws
        // IndexOutOfBoundsException here.
        updateForFirstCoordinate();
    }

    
    public void changeSpeedWithDelta(int deltaKMH) {
        // Converts km/h to m/s, so a delta of +20 raises targetSpeed by about 5.56 m/s.
        targetSpeed += deltaKMH / 3.6;
        if (targetSpeed < MIN_SPEED) targetSpeed = MIN_SPEED;
    }
    
    @Override
    public void start() {
        super.start();
        // Only a start with no running timer resets targetSpeed and the index. Coordinate and
        // speed are kept, so a restart continues from the current point toward coordinate 1.
        if (timer == null) {
            targetSpeed = initialSpeed;
            nextCoordinateIndex = 1;
            LogWriter.log("DemoLocationManager: Timer Start");
            timer = ScheduledExecutor.schedule(() -> {
                this.update();
            }, 0, updateTimeInterval);
        }

    }

    @Override
    public void stop() {
        super.stop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean isPermissionsEnabled() {
        return true;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[0];
    }

    @Override
    public boolean isGPSEnabled() {
        return true;
    }

    @Override
    public boolean isNetworkEnabled() {
        return false;
    }
    
    @Override
    public void checkLocationSettings() {
    }

    @Override
    public void handleRequestCheckSettings(Object obj, Activity activity) {
    }

    @Override
    public void resetAGPS() {
    }
    
    private void updateForFirstCoordinate() {
        coordinate = track.getCoordinates().get(0);
        Coord nextCoord;
        if (track.getCoordinates().size() > 1) {
            nextCoord = track.getCoordinates().get(1);
            course = coordinate.headingTo(nextCoord);
        }
        else {
            course = 0.0;
        }
        speed = 0.0;
    }
    
    private void sendLocation() {
        // speed is held in m/s and converted back to km/h for the core Location.
        Location loc = new Location(coordinate.getLatitude(), 
                                    coordinate.getLongitude(), 
                                    speed * 3.6, course, 0, 0);
        setLocation(loc);
    }
    
    private void update() {
        Coord nextCoord = null;
        if (nextCoordinateIndex < track.getCoordinates().size()) {
        nextCoord = track.getCoordinates().get(nextCoordinateIndex);
        }
        double speedDelta;
        if (nextCoord != null) {
            speedDelta = targetSpeed - speed;
        }
        else {
            speedDelta = 0 - speed;
        }
        if (speedDelta > 0.01) {
            // Each step is capped at acceleration × 0.5 s = 1.5 m/s per tick, so going from 0 to
            // 100 km/h (27.78 m/s) takes 19 ticks, about 9.5 s. Differences within 0.01 m/s are
            // left alone.
            speed += Math.min(speedDelta, acceleration * (updateTimeInterval / 1000.0));
        }
        else if (speedDelta < -0.01) {
            speed -= Math.min(-speedDelta, acceleration * updateTimeInterval / 1000.0);
        }
        
        double requiredHeading = course;
        if (nextCoord != null) {
            requiredHeading = coordinate.headingTo(nextCoord);
        }
        // Wraps the turn to the shorter side: with course 350 and required heading 10, the delta
        // of −340 becomes +20.
        double courseDelta = requiredHeading - course;
        if (courseDelta > 0) {
            if (courseDelta > 180) courseDelta -= 360;
        }
        else {
            if (courseDelta < -180) courseDelta += 360;
        }
        // Differences of 10° or less are not corrected. Larger ones turn at most 60 × 0.5 = 30°
        // per tick.
        if (courseDelta > 10) {
            course += Math.min(courseDelta, rotationSpeed * (updateTimeInterval / 1000.0));
        }
        else if (courseDelta < -10) {
            course -= Math.min(-courseDelta, rotationSpeed * (updateTimeInterval / 1000.0));
        }
        course = Functions.normalize360(course);
        
        // move coordinate
        double t = speed * (updateTimeInterval / 1000.0);
        // Moves speed × 0.5 s along course, about 13.9 per tick at 100 km/h. The index then
        // advances once the point is within coordinatePassingError (10) of the target, at most one
        // step per tick.
        coordinate = coordinate.coordWithBearing(course, t);
        if (nextCoord != null) {
            double distance = coordinate.distanceTo(nextCoord);
            if (distance < coordinatePassingError) {
                nextCoordinateIndex++;
            }
        }
        
        sendLocation();
     }

}

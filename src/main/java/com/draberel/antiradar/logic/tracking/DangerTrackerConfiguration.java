/*
 * Holds the tuning values a danger tracker reads: angle limits, a road width, hit and miss
 * thresholds, a speed-dependent divergence function and an ordered list of condition filters.
 * defaultConfiguration fills in the dynamic divergence function and five filter conditions. A
 * configuration built with the plain constructor has a null function and an empty list. Every
 * field can be changed through setters, and the condition list is handed out by reference. So an
 * instance held in several places changes for all holders at once.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.tracking.danger_tracker_condition.DangerPeriodCondition;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.DangerSpeedLimitCondition;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.DangerTrackerCondition;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.MaximumSpeedForParkingControlCondition;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.MinimumSpeedCondition;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.PublicTransportControlCondition;
import com.draberel.antiradar.logic.tracking.speed_function.DynamicCourseAndHeadingDivergenceFunction;
import com.draberel.antiradar.logic.tracking.speed_function.SpeedFunction;

import java.util.ArrayList;

public class DangerTrackerConfiguration {
    /**
     * Only defaultConfiguration assigns this, so an instance created with new has no function
     * until the setter is called.
     */
    private SpeedFunction maximumCourseAndHeadingDivergenceFunction;
    private double maximumDangerDirectionAndHeadingDivergence = 22.5;
    private double maximumDangerDirectionAndCourseDivergence = 22.5;
    private double roadWidth = 45.0;
    private int minimumHitCount = 3;
    private int minimumMissCount = 3;
    /**
     * The list is final, so it is never replaced. Filters are added or removed in place, either
     * here or by callers through getConditions.
     */
    private final ArrayList<DangerTrackerCondition> conditions = new ArrayList<>();

    /**
     * Each call builds a fresh instance with its own condition list, so editing one default
     * configuration never affects another.
     */
    public static DangerTrackerConfiguration defaultConfiguration() {
        DangerTrackerConfiguration configuration = new DangerTrackerConfiguration();

        configuration.maximumCourseAndHeadingDivergenceFunction = new DynamicCourseAndHeadingDivergenceFunction();

        // Condition filters
        MinimumSpeedCondition minimumSpeedCondition = new MinimumSpeedCondition();
        DangerSpeedLimitCondition dangerSpeedLimitCondition = new DangerSpeedLimitCondition();
        PublicTransportControlCondition publicTransportControlCondition = new PublicTransportControlCondition();
        DangerPeriodCondition dangerPeriodCondition = new DangerPeriodCondition();
        MaximumSpeedForParkingControlCondition maximumSpeedForParkingControlCondition = new MaximumSpeedForParkingControlCondition();

        // ArrayList keeps insertion order. Code that iterates the conditions therefore sees the
        // minimum speed condition first and the parking-control speed condition last.
        configuration.conditions.add(minimumSpeedCondition);
        configuration.conditions.add(dangerSpeedLimitCondition);
        configuration.conditions.add(publicTransportControlCondition);
        configuration.conditions.add(dangerPeriodCondition);
        configuration.conditions.add(maximumSpeedForParkingControlCondition);

        return configuration;
    }

    public SpeedFunction getMaximumCourseAndHeadingDivergenceFunction() {
        return maximumCourseAndHeadingDivergenceFunction;
    }

    public void setMaximumCourseAndHeadingDivergenceFunction(SpeedFunction maximumCourseAndHeadingDivergenceFunction) {
        this.maximumCourseAndHeadingDivergenceFunction = maximumCourseAndHeadingDivergenceFunction;
    }

    public double getMaximumDangerDirectionAndHeadingDivergence() {
        return maximumDangerDirectionAndHeadingDivergence;
    }

    public void setMaximumDangerDirectionAndHeadingDivergence(double maximumDangerDirectionAndHeadingDivergence) {
        this.maximumDangerDirectionAndHeadingDivergence = maximumDangerDirectionAndHeadingDivergence;
    }

    public double getMaximumDangerDirectionAndCourseDivergence() {
        return maximumDangerDirectionAndCourseDivergence;
    }

    public void setMaximumDangerDirectionAndCourseDivergence(double maximumDangerDirectionAndCourseDivergence) {
        this.maximumDangerDirectionAndCourseDivergence = maximumDangerDirectionAndCourseDivergence;
    }

    public double getRoadWidth() {
        return roadWidth;
    }

    public void setRoadWidth(double roadWidth) {
        this.roadWidth = roadWidth;
    }

    public int getMinimumHitCount() {
        return minimumHitCount;
    }

    public void setMinimumHitCount(int minimumHitCount) {
        this.minimumHitCount = minimumHitCount;
    }

    public int getMinimumMissCount() {
        return minimumMissCount;
    }

    public void setMinimumMissCount(int minimumMissCount) {
        this.minimumMissCount = minimumMissCount;
    }

    /**
     * Returns the live list rather than a copy, so whatever a caller adds or removes changes this
     * configuration's filters directly.
     */
    public ArrayList<DangerTrackerCondition> getConditions() {
        return conditions;
    }
}

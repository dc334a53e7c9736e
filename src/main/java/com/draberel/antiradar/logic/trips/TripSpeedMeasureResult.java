/*
 * Summarizes a trip's speed samples, split into a part before and a part after a danger, plus one
 * separate driven-through speed. Maxima and averages are computed from the two lists on each call
 * and nothing is cached. An empty list yields 0 instead of a division by zero. The combined
 * figures either reuse the per-part methods or sum both lists as one pool.
 */
package com.draberel.antiradar.logic.trips;

import java.util.List;

public class TripSpeedMeasureResult {

    private final List<Double> speedMeasuresBeforeDanger;
    private final List<Double> speedMeasuresAfterDanger;
    private final double drivenThroughSpeed;

    public TripSpeedMeasureResult(List<Double> speedMeasuresBeforeDanger,
                                  List<Double> speedMeasuresAfterDanger,
                                  double drivenThroughSpeed) {
        this.speedMeasuresBeforeDanger = speedMeasuresBeforeDanger;
        this.speedMeasuresAfterDanger = speedMeasuresAfterDanger;
        this.drivenThroughSpeed = drivenThroughSpeed;
    }

    /**
     * Starts from 0, so the result is never below 0; for samples 12.5 and 30.0 it returns 30.0.
     */
    public double maximumSpeedBeforeDanger() {
        double result = 0;
        for (Double speed : getSpeedMeasuresBeforeDanger()) {
            result = Math.max(result, speed);
        }
        return result;
    }

    public double averageSpeedBeforeDanger() {
        if (getSpeedMeasuresBeforeDanger().size() == 0) {
            return 0;
        }
        double result = 0;
        for (Double speed : getSpeedMeasuresBeforeDanger()) {
            result += speed;
        }
        result /= getSpeedMeasuresBeforeDanger().size();
        return result;
    }

    /**
     * Null samples are skipped here, and an all-null or empty list gives 0.
     */
    public double maximumSpeedAfterDanger() {
        double result = 0;
        for (Double speed : getSpeedMeasuresAfterDanger()) {
            if (speed != null) {
                result = Math.max(result, speed);
            }
        }
        return result;
    }

    public double averageSpeedAfterDanger() {
        if (getSpeedMeasuresAfterDanger().size() == 0) {
            return 0;
        }
        double result = 0;
        for (Double speed : getSpeedMeasuresAfterDanger()) {
            result += speed;
        }
        result /= getSpeedMeasuresAfterDanger().size();
        return result;
    }


    public double maximumSpeed() {
        return Math.max(maximumSpeedBeforeDanger(), maximumSpeedAfterDanger());
    }

    /**
     * Averages all samples as one pool rather than taking the mean of the two averages: two
     * samples of 10 before and one of 40 after give 60/3 = 20, not (10+40)/2 = 25.
     */
    public double averageSpeed() {
        int measureCount = getSpeedMeasuresBeforeDanger().size() + getSpeedMeasuresAfterDanger().size();
        if (measureCount == 0) {
            return 0;
        }
        double result = 0;
        for (Double speed : getSpeedMeasuresBeforeDanger()) {
            result += speed;
        }
        for (Double speed : getSpeedMeasuresAfterDanger()) {
            result += speed;
        }
        result /= (double)measureCount;
        return result;
    }

    public List<Double> getSpeedMeasuresBeforeDanger() {
        return speedMeasuresBeforeDanger;
    }

    public List<Double> getSpeedMeasuresAfterDanger() {
        return speedMeasuresAfterDanger;
    }

    public double getDrivenThroughSpeed() {
        return drivenThroughSpeed;
    }

}

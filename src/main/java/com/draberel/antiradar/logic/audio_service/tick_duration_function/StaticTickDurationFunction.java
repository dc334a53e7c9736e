/*
 * Returns the same tick duration for every distance: the interval passed to the constructor.
 */
package com.draberel.antiradar.logic.audio_service.tick_duration_function;

public class StaticTickDurationFunction extends TickDurationFunction {
    private long tickInterval = 2000;

    public StaticTickDurationFunction(long tickInterval) {
        this.tickInterval = tickInterval;
    }

    public long tickDurationForDistance(double d) {
        // The distance argument plays no part in the result.
        return this.tickInterval;
    }
}

/*
 * Abstract strategy that turns a distance into a tick duration.
 */
package com.draberel.antiradar.logic.audio_service.tick_duration_function;

public abstract class TickDurationFunction {
    public abstract long tickDurationForDistance(double d);
}

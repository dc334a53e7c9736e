/*
 * Maps a distance to a tick duration that shrinks as the distance shrinks, clamped to 1600 at 200
 * and below and to 3000 at 750 and above.
 */
package com.draberel.antiradar.logic.audio_service.tick_duration_function;

public class DecreasingTickDurationFunction extends TickDurationFunction {
    public long tickDurationForDistance(double d) {
        if (d >= 750.0d) {
            return 3000;
        }
        if (d <= 200.0d) {
            return 1600;
        }
        // Linear between the two clamps: d = 475 gives 1400 * (275 / 550) + 1600 = 2300.
        return (long) ((1400.0d * ((d - 200.0d) / 550.0d)) + 1600.0d);
    }
}

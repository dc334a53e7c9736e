// Stand-in for mobile-ffmpeg's StatisticsCallback: receives progress while a command runs.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}

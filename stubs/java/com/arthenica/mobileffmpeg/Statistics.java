// Stand-in for mobile-ffmpeg's Statistics: the progress of a running FFmpeg command.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Position in the output reached so far, in milliseconds. */
    public int getTime() {
        return time;
    }
}

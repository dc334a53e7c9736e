// Stand-in for mobile-ffmpeg's ExecuteCallback: receives the return code of an asynchronous command.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}

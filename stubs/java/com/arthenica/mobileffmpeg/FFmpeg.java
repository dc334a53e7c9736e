// Stand-in for mobile-ffmpeg's FFmpeg: runs the same command with the system's ffmpeg program.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.system.Os;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);
    private static volatile Process running;
    private static volatile boolean cancelled;

    /**
     * Runs the command on a worker thread; progress goes to Config's statistics callback from that
     * thread, the return code to the callback on the main thread.
     */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int returnCode = execute(command);
            mainHandler.post(() -> callback.apply(executionId, returnCode));
        }, "ffmpeg-" + executionId).start();
        return executionId;
    }

    public static void cancel() {
        Process process = running;
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    private static int execute(String command) {
        // No prompts (the library has no console), progress as key=value lines on stdout
        List<String> args = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error",
                "-progress", "pipe:1"));
        args.addAll(parseArguments(command));
        try {
            ProcessBuilder builder = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT);
            // The app sets FONTCONFIG_PATH for the in-process library; the program gets it the same way.
            String fontConfigPath = Os.getenv("FONTCONFIG_PATH");
            if (fontConfigPath != null) {
                builder.environment().put("FONTCONFIG_PATH", fontConfigPath);
            }
            cancelled = false;
            Process process = builder.start();
            running = process;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                        Config.statistics(new Statistics((int) (Long.parseLong(line.substring(12)) / 1000)));
                    }
                }
            }
            int returnCode = process.waitFor();
            running = null;
            return cancelled ? Config.RETURN_CODE_CANCEL : returnCode;
        } catch (Exception e) {
            // A cancelled run may end here, its output closed under the reader
            running = null;
            return cancelled ? Config.RETURN_CODE_CANCEL : 1;
        }
    }

    /** Splits at spaces outside quotes; double quotes are removed, single quotes are left for ffmpeg's filter syntax. */
    private static List<String> parseArguments(String command) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inDouble = false;
        boolean inSingle = false;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                quoted = true;
            } else if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                // The single quote stays in the argument here; mobile-ffmpeg's parser drops quote
                // characters.
                current.append(c);
            } else if (c == ' ' && !inDouble && !inSingle) {
                if (quoted || current.length() > 0) {
                    result.add(current.toString());
                }
                current.setLength(0);
                quoted = false;
            } else {
                current.append(c);
            }
        }
        if (quoted || current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }
}

package com.draberel.antiradar.logic.common.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps the last log lines in memory and stores them in files/log.txt when asked (before a crash ends the
 * process), so the log survives it.
 */
public class LogStorageManager {

    static final String FILE_NAME = "log.txt";
    private static final int MAX_LINES = 500;

    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private Context context;
    private boolean unsaved;

    void setContext(Context context) {
        this.context = context;
    }

    synchronized void add(String line) {
        // Drops the oldest line first, so the deque never holds more than MAX_LINES entries.
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        // ArrayDeque rejects null elements, so a null line is kept as the text "null".
        lines.addLast(String.valueOf(line));
        unsaved = true;
    }

    public synchronized void checkNeedToStoreLog() {
        // Nothing new since the last store, or no context yet: the file is left as it is.
        if (!unsaved || context == null) {
            return;
        }
        // FileWriter truncates, so each store rewrites the whole file with the current lines.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME))) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
            // Cleared only after every line was written; after a failure the next call tries
            // again.
            unsaved = false;
        } catch (IOException e) {
            android.util.Log.e("Antiradar", "log not stored", e);
        }
    }
}

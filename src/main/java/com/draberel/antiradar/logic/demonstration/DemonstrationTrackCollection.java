/*
 * Loads demonstration tracks from the app's asset folder. load clears the list, lists the folder,
 * skips test tracks outside develop mode and parses each remaining file into a track. getTracks
 * returns the live list, which is empty until load runs and is refilled in place on each later
 * call.
 */
package com.draberel.antiradar.logic.demonstration;

import android.content.Context;
import android.content.res.AssetManager;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.common.log.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DemonstrationTrackCollection {
    private static final String DIR_NAME = "demonstrationtrack";

    public DemonstrationTrackCollection(Context context) {
        this.context = context;
        tracks = new ArrayList<>();
    }

    public void load() {
        tracks.clear();
        AssetManager assetManager = context.getAssets();
        try {
            // Asset paths are relative to the assets root, so fileNames are bare names that are
            // then joined back onto DIR_NAME.
            String[] fileNames = assetManager.list(DIR_NAME);
            for (String fileName : fileNames) {
                if (!Config.getInstance().isDevelopMode() && isTestTrack(fileName)) {
                    // при разработке все треки, при публикуемой в сторе - нет тестовых
                    continue;
                }
                InputStream inputStream = assetManager.open(DIR_NAME + "/" + fileName);
                DemonstrationTrack track = DemonstrationTrackParser.trackByParsingInputStream(inputStream);
                tracks.add(track);
            }
        } catch (IOException exception) {
            LogWriter.logException(exception);
        }
    }

    public ArrayList<DemonstrationTrack> getTracks() {
        return tracks;
    }

    private boolean isTestTrack(String name) {
        // The match is case-sensitive and may occur anywhere in the name.
        return name.contains("Test");
    }

    private final Context context;
    private final ArrayList<DemonstrationTrack> tracks;
}

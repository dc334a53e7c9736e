/*
 * Holds two server-tunable values, the load area radius and the update interval, and falls back to
 * built-in defaults. The constructor first restores the last saved values from SharedPreferences,
 * then asks ParseConfig for fresh ones in the background. A successful fetch overwrites both
 * fields and saves them, so the next start begins from the latest fetched values. A failed fetch
 * leaves the current values unchanged.
 */
package com.draberel.antiradar.logic.database.online_db;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseConfig;

public class RemoteSettings
{
    // region Properties
    private double onlineDatabaseLoadAreaRadius = LOAD_AREA_RADIUS;
    private long onlineDatabaseUpdateInterval = UPDATE_INTERVAL;
    // endregion

    // region Static Fields
    private static final long UPDATE_INTERVAL = 1800;
    private static final double LOAD_AREA_RADIUS = 5000;

    private static final String PREFS_NAME = "RemoteSettings";
    private static final String LOAD_AREA_RADIUS_KEY = "LoadAreaRadius";
    private static final String UPDATE_INTERVAL_KEY = "OnlineDatabaseUpdateInterval";
    // endregion

    // region Object Fields
    private final Context context;
    // endregion

    public RemoteSettings(Context context)
    {
        this.context = context;
        loadLocal();
        fetch();
    }

    // region Public Methods
    public void fetch()
    {
        ParseConfig.getInBackground(((config, e) ->
        {
            if (e == null)
            {
                // A key missing from the server config falls back to the built-in default, not to
                // the previously stored value.
                onlineDatabaseLoadAreaRadius = config.getDouble(LOAD_AREA_RADIUS_KEY, LOAD_AREA_RADIUS);
                onlineDatabaseUpdateInterval = config.getLong(UPDATE_INTERVAL_KEY, UPDATE_INTERVAL);

                saveLocal();
            }
        }));
    }

    public double getOnlineDatabaseLoadAreaRadius()
    {
        return onlineDatabaseLoadAreaRadius;
    }

    public long getOnlineDatabaseUpdateInterval()
    {
        return onlineDatabaseUpdateInterval;
    }
    // endregion

    // region Private Methods
    private void loadLocal()
    {
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            // The radius is stored as a string and parsed back, because SharedPreferences has no
            // double type. saveLocal writes it the same way.
            onlineDatabaseLoadAreaRadius = Double.parseDouble(prefs.getString(LOAD_AREA_RADIUS_KEY, Double.toString(LOAD_AREA_RADIUS)));
            onlineDatabaseUpdateInterval = prefs.getLong(UPDATE_INTERVAL_KEY, UPDATE_INTERVAL);
        }
    }

    private void saveLocal()
    {
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LOAD_AREA_RADIUS_KEY, Double.toString(onlineDatabaseLoadAreaRadius));
            editor.putLong(UPDATE_INTERVAL_KEY, onlineDatabaseUpdateInterval);
            // apply writes to disk asynchronously.
            editor.apply();
        }
    }
    // endregion
}

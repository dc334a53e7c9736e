/*
 * Makes sure the danger databases are loaded and reports the outcome to its callback: false when
 * the system is not initialized or a step throws, true otherwise.
 */
package com.draberel.antiradar.logic.system;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.database.DBManager;
import com.draberel.antiradar.logic.location.core.Coord;

import java.util.function.Consumer;

public class LoadDbTask implements Runnable {

    private final Coord userCoord;
    private final Consumer<Boolean> callback;
    private boolean success;

    public LoadDbTask(Coord userCoord, Consumer<Boolean> callback) {
        this.userCoord = userCoord;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (!AntiRadarSystem.getInstance().isInitiated()) {
                callback.accept(false);
                return;
            }

            // User dangers are reloaded only in online database mode while online, and only once
            // until the loaded flag is cleared elsewhere.
            boolean canUseUserDanger = AntiRadarSystem.getInstance().getSettings().isDbModeOnline() && AntiRadarSystem.getInstance().isOnline();
            DBManager dbManager = AntiRadarSystem.getInstance().getDbManager();

            if (canUseUserDanger && !AntiRadarSystem.getInstance().isUserDangersLoaded()) {
                LogWriter.log("LoadDbTask.reloadUserDangerDatabase");
                dbManager.getUserDangersDatabase().reloadBase();
                AntiRadarSystem.getInstance().setUserDangersLoaded(true);
            }

            // The local database is loaded around userCoord only when the server binary database
            // is not loaded yet, so running the task again skips it.
            if (!dbManager.getServerBinaryDatabase().isLoaded()) {
                LogWriter.log("LoadDbTask.loadLocalDB");
                AntiRadarSystem.getInstance().loadLocalDB(userCoord);
            }
            callback.accept(true);
        } catch (Exception e) {
            LogWriter.logException(e);
            callback.accept(false);
        }
    }
}

/*
 * Builds and owns the achievement parts that share one client: a progress saver backed by local
 * storage, an odometer that feeds distance into that saver, and a calculator. Loading and
 * unloading run on the ScheduledExecutor, and recorded votes and upgrades go into the saver as
 * single-event progress deltas.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.achievements.core.AchievementClient;
import com.draberel.antiradar.logic.achievements.core.AchievementLocalProgressStorage;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;

public class AchievementCenter {
    private final AchievementClient client;
    private final AchievementLocalProgressStorage localProgressStorage;
    private final AchievementProgressSaver progressSaver;
    private final AchievementOdometer odometer;
    private final AchievementCalculator calculator;

    /**
     * Wires the settings-backed storage to the default client; the constructor accepts any
     * implementations of both.
     */
    public static AchievementCenter defaultCenter() {
        AchievementLocalProgressStorage pv = new AccountDefaultsAchievementLocalProgressStorage();
        AchievementClient cloudClient = new DefaultAchievementClient();
        return new AchievementCenter(cloudClient, pv);
    }

    public AchievementCenter(AchievementClient client, AchievementLocalProgressStorage progressStorage) {
        this.client = client;
        this.localProgressStorage = progressStorage;
        this.progressSaver = new AchievementProgressSaver(client, progressStorage);
        // The saver has to exist first, because the odometer is given it and reports every
        // distance chunk to it.
        this.odometer = new AchievementOdometer(progressSaver);

        this.calculator = new AchievementCalculator(client);
    }

    public AchievementClient getClient() {
        return client;
    }

    public AchievementLocalProgressStorage getLocalProgressStorage() {
        return localProgressStorage;
    }

    public AchievementProgressSaver getProgressSaver() {
        return this.progressSaver;
    }

    public AchievementOdometer getOdometer() {
        return this.odometer;
    }

    public AchievementCalculator getCalculator() { return calculator; }

    public void loadAsync() {
        LogWriter.log(getClass().getSimpleName() + " loadAsync: submit");

        ScheduledExecutor.submit(()->{
            load();
        });
    }

    private void load() {
        this.progressSaver.loadProgress();
        this.odometer.startMeasuring();
    }

    public void unloadAsync() {
        LogWriter.log(getClass().getSimpleName() + " unloadAsync: submit");

        ScheduledExecutor.submit(()->{
            unload();
        });
    }

    /**
     * Saving stops before measuring does; the odometer keeps its partial distances and last
     * coordinate.
     */
    private void unload() {
        this.progressSaver.stopSaving();
        this.odometer.stopMeasuring();
    }

    public void recordVote() {
        // A delta holding one vote and zeros everywhere else, handed to the saver.
        AchievementProgress p = new AchievementProgress(0.0, 0.0, 0.0, 1, 0, false);
        this.progressSaver.addProgress(p);
    }

    public void recordUpgrade() {
        AchievementProgress p = new AchievementProgress(0.0, 0.0, 0.0, 0, 0, true);
        this.progressSaver.addProgress(p);
    }

}

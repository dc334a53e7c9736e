/*
 * Computes achievement scores and grades from an AchievementProgress, using a score scheme and a
 * grade scheme fetched through the AchievementClient. The score scheme is first looked up in the
 * app settings and written back there after a successful fetch, while the grade scheme is only
 * kept in memory. While a fetch is in flight, further load calls queue their handlers, and one
 * client callback answers them all and clears the queue. Both calculate methods return null until
 * their scheme has been loaded.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.achievements.core.AchievementClient;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class AchievementCalculator {
    private final AchievementClient client;
    /**
     * Null until loaded; once a load sets it, nothing here clears it again.
     */
    private AchievementScoreScheme scoreScheme;
    /**
     * Set from each grade fetch result, so a failed fetch leaves it null and the next load call
     * fetches again.
     */
    private AchievementGradeScheme gradeScheme;

    public interface AchievementSchemeLoadHandler {
        void onHandle(boolean schemeExists, Object e);
    }

    /**
     * Handlers waiting for the fetch in flight; emptied after each callback.
     */
    private final ArrayList<AchievementSchemeLoadHandler> scoreSchemeHandlers;
    private final ArrayList<AchievementSchemeLoadHandler> gradeSchemeHandlers;
    /**
     * True from the start of a client request until its callback, so further load calls join that
     * request instead of starting another.
     */
    private boolean loadingScoreScheme;
    private boolean loadingGradeScheme;

    public AchievementCalculator(AchievementClient client) {
        this.client = client;
        scoreSchemeHandlers = new ArrayList<>();
        gradeSchemeHandlers = new ArrayList<>();
    }

    public AchievementClient getClient() {
        return client;
    }

    public AchievementScoreScheme getScoreScheme() {
        return scoreScheme;
    }

    public AchievementGradeScheme getGradeScheme() {
        return gradeScheme;
    }

    /**
     * Returns at once; the handler is called later, either from the executor task or from the
     * client callback.
     */
    public void loadScoreSchemeWithHandlerAsync(AchievementSchemeLoadHandler handler) {
        LogWriter.log(getClass().getSimpleName() + " loadScoreSchemeWithHandlerAsync: submit");

        ScheduledExecutor.submit(()->{
            loadScoreSchemeWithHandler(handler);
        });
    }

    private void loadScoreSchemeWithHandler(AchievementSchemeLoadHandler handler) {
        if (scoreScheme != null) {
            if(handler != null) {
                handler.onHandle(true, null);
            }

            return;
        }

        // The copy saved in settings is tried before the network, and a hit answers the handler
        // right away.
        scoreScheme = storedScoreScheme();
        if (scoreScheme != null) {
            if(handler != null) {
                handler.onHandle(true, null);
            }

            return;
        }

        // A null handler is not queued but still starts a fetch, so the scheme can be loaded with
        // no listener.
        if(handler != null) {
            scoreSchemeHandlers.add(handler);
        }

        if (loadingScoreScheme) {
            return;
        }
        loadingScoreScheme = true;

        client.getScoreSchemeWithHandler((scheme, error) -> {
            loadingScoreScheme = false;
            if (scheme != null) {
                scoreScheme = scheme;
                storeScoreScheme(scheme);
            }

            // Every queued handler is notified, also when the request was started without one.
            for (AchievementSchemeLoadHandler h : scoreSchemeHandlers) {
                h.onHandle(scheme != null, error);
            }

            scoreSchemeHandlers.clear();
        });
    }

    /**
     * Same caching and queueing as the score load, but it runs on the caller's thread and never
     * reads or writes the settings.
     */
    public void loadGradeSchemeWithHandler(AchievementSchemeLoadHandler handler) {
        if (gradeScheme != null) {

            if(handler != null) {
                handler.onHandle(true, null);
            }

            return;
        }

        if(handler != null) {
            gradeSchemeHandlers.add(handler);
        }

        if (loadingGradeScheme) {
            return;
        }
        loadingGradeScheme = true;

        client.getGradeSchemeWithHandler((gradeScheme, error) -> {
            loadingGradeScheme = false;
            this.gradeScheme = gradeScheme;

            for (AchievementSchemeLoadHandler h : gradeSchemeHandlers) {
                h.onHandle(gradeScheme != null, error);
            }

            gradeSchemeHandlers.clear();
        });
    }

    public AchievementScoreCalculationResult calculateScoreForProgress(AchievementProgress progress) {
        if (scoreScheme == null) {
            return null;
        }

        return scoreResultForProgress(progress);
    }

    public AchievementGradeCalculationResult calculateGradesForProgress(AchievementProgress progress) {
        if (gradeScheme == null) {
            return null;
        }

        return gradeResultForProgress(progress);
    }

    private AchievementGradeCalculationResult gradeResultForProgress(AchievementProgress progress) {
        List<AchievementGradeEntry> distanceEntries = gradeScheme.getDistanceEntries();
        List<AchievementGradeEntry> confirmationEntries = gradeScheme.getMobileDangerConfirmationEntries();

        // Whole kilometers of all three distances, truncated: 1999 m counts as 1.
        int km = (int) (progress.getTotalDistance() / 1000.0);
        int completedDistanceEntryCount = completedEntryCountForProgress(km, distanceEntries);
        int completedConfirmationEntryCount = completedEntryCountForProgress(progress.getMobileDangerConfirmationCount(), confirmationEntries);

        return new AchievementGradeCalculationResult(completedDistanceEntryCount, completedConfirmationEntryCount, progress.isUpgraded());
    }

    /**
     * Counts leading entries whose value is at or below progressValue and stops at the first one
     * above it, so the list is read as an ascending ladder. With values 10, 50, 100 and progress
     * 60 it returns 2; an empty list gives 0.
     */
    private int completedEntryCountForProgress(int progressValue, List<AchievementGradeEntry> entries) {
        int index;

        for (index = 0; index < entries.size(); index++) {
            AchievementGradeEntry e = entries.get(index);
            if (progressValue < e.getValue()) {
                break;
            }
        }

        return index;
    }

    private AchievementScoreCalculationResult scoreResultForProgress(AchievementProgress progress) {
        int foreground = scoreForDistance(progress.getForegroundDistance(), scoreScheme.getForegroundKilometerWeight());
        int background = scoreForDistance(progress.getBackgroundDistance(), scoreScheme.getBackgroundKilometerWeight());
        int transferred = scoreForDistance(progress.getTransferredDistance(), scoreScheme.getTransferredKilometerWeight());
        int vote = progress.getVoteCount() * scoreScheme.getVoteWeight();
        int confirmation = progress.getMobileDangerConfirmationCount() * scoreScheme.getMobileDangerConfirmationWeight();
        // The upgrade flag adds the scheme's fixed point count or nothing.
        int upgrade = progress.isUpgraded() ? scoreScheme.getUpgradePointCount() : 0;

        return new AchievementScoreCalculationResult(foreground, background, transferred, vote, confirmation, upgrade);
    }

    private AchievementScoreScheme storedScoreScheme() {
        return AntiRadarSystem.getInstance().getSettings().getStoredAchievementScoreScheme();
    }

    private void storeScoreScheme(AchievementScoreScheme scheme) {
        AntiRadarSystem.getInstance().getSettings().setStoredAchievementScoreScheme(scheme);
    }

    // only whole kilometers earn points
    private int scoreForDistance(double meters, int weight) {
        // The cast truncates before the multiply: 2500 m at weight 3 gives 2 * 3 = 6, not 7.
        return (int) (meters / 1000.0) * weight;
    }
}

/*
 * Keeps achievement progress in step with the server by holding two totals, sentProgress (the last
 * totals the server reported) and unsentProgress (local gains not yet confirmed), and writes both
 * to local storage. Gains added before loadProgress collect in pendingProgress and are merged into
 * unsentProgress when loading. addProgress either sends at once or schedules a send, and each send
 * result either schedules another send or an hourly server refresh. All state is guarded by this
 * object's monitor, and the timer bodies and client callbacks take that lock before touching it.
 */
package com.draberel.antiradar.logic.achievements;

import android.os.Handler;
import android.os.Looper;

import com.draberel.antiradar.logic.achievements.core.AchievementClient;
import com.draberel.antiradar.logic.achievements.core.AchievementLocalProgressStorage;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;

import java.util.ArrayList;
import java.util.Date;

public class AchievementProgressSaver {
    /**
     * Runs on the main thread once an update finishes: success is true when the client returned a
     * progress, and error is whatever the client passed along.
     */
    public interface UpdateHandler {
        void onHandle(boolean success, Object error);
    }

    private final AchievementClient client;
    private final AchievementLocalProgressStorage localProgressStorage;

    /**
     * Both intervals are in milliseconds; the constructor sets each to 3,600,000 (60 × 60 × 1000).
     */
    private final long updateTimeInterval;
    private final long sendTimeInterval;

    /**
     * Replaced wholesale by each successful fetch or send, never summed locally.
     */
    private AchievementProgress sentProgress;
    private AchievementProgress unsentProgress;
    /**
     * Set when any send result arrives, failed or not, so shouldSendProgressNow also spaces out
     * retries.
     */
    private Date lastSendDate;

    /**
     * These flags allow at most one fetch and one send to be in flight at a time.
     */
    private boolean updating;
    private boolean sending;

    private ScheduledResult updateTimer;
    private ScheduledResult sendTimer;

    private final ArrayList<UpdateHandler> updateHandlers;

    /**
     * Until loadProgress runs, addProgress adds to pendingProgress instead of unsentProgress, so
     * stored values loaded later cannot overwrite those gains.
     */
    private boolean loaded;
    private AchievementProgress pendingProgress;

    AchievementProgressSaver(AchievementClient client, AchievementLocalProgressStorage localProgressStorage) {
        this.client = client;
        this.localProgressStorage = localProgressStorage;

        updateTimeInterval = 3600000; // 1 h
        sendTimeInterval = 3600000; // 1 h

        updateHandlers = new ArrayList<>();
    }

    synchronized void loadProgress() {
        this.sentProgress = this.localProgressStorage.getStoredSentProgress();
        this.unsentProgress = this.localProgressStorage.getStoredUnsentProgress();

        // Pending gains are added on top of the stored unsent total rather than replacing it.
        if (pendingProgress != null) {
            if (unsentProgress == null) {
                unsentProgress = pendingProgress;
            } else {
                unsentProgress = unsentProgress.progressByAddingProgress(pendingProgress);
            }

            pendingProgress = null;
        }

        loaded = true;

        // Each load ends with a server fetch, which may overwrite the stored sentProgress.
        updateProgress();
    }

    /**
     * Only the timers are cancelled; a fetch or send already in flight still runs its handler, and
     * that handler may schedule a new timer.
     */
    synchronized void stopSaving() {
        this.cancelProgressUpdateTimer();
        this.cancelProgressSendTimer();
    }

    /**
     * Sums whichever halves exist: sent 10 km plus unsent 2 km gives 12 km; it returns null only
     * when neither is known.
     */
    public synchronized AchievementProgress getTotalProgress() {
        if (sentProgress != null && unsentProgress != null) {
            return sentProgress.progressByAddingProgress(unsentProgress);

        } else if (sentProgress != null) {
            return sentProgress;

        } else if (unsentProgress != null) {
            return unsentProgress;

        } else {
            return null;
        }
    }

    private synchronized void addPendingProgress(AchievementProgress progress) {
        if (pendingProgress == null) {
            pendingProgress = progress;

        } else {
            pendingProgress = pendingProgress.progressByAddingProgress(progress);
        }
    }

    synchronized void addProgress(AchievementProgress progress) {
        if (!loaded) {
            addPendingProgress(progress);
            return;
        }

        if (unsentProgress != null) {
            unsentProgress = unsentProgress.progressByAddingProgress(progress);

        } else {
            unsentProgress = progress;
        }

        // The running unsent total is persisted after every addition, not only at send time.
        localProgressStorage.storeUnsentProgress(unsentProgress);

        // When a send timer is waiting or a send is in flight, nothing new starts; the new gain
        // stays in unsentProgress and goes out with a later send.
        if (sendTimer == null && !sending) {
            if (shouldSendProgressNow()) {
                sendProgress();

            } else {
                scheduleProgressSend();
            }
        }
    }

    /**
     * The handler is queued even while a fetch is in flight, so it receives that fetch's result;
     * otherwise the pending update timer is cancelled and a fetch starts now.
     */
    public synchronized void updateProgressNowWithHandler(UpdateHandler handler) {
        if (handler != null) {
            updateHandlers.add(handler);
        }

        if (!updating) {
            cancelProgressUpdateTimer();
            updateProgress();
        }
    }

    /**
     * Example: a last send 1,800,000 ms ago does not exceed 3,600,000, so this returns false and
     * addProgress schedules a send instead; with no send yet it returns true.
     */
    private boolean shouldSendProgressNow() {
        if (lastSendDate == null) {
            return true;

        } else {
            long timeInterval = new Date().getTime() - lastSendDate.getTime();

            if (timeInterval > sendTimeInterval) {
                return true;

            } else {
                return false;
            }
        }
    }

    /**
     * Not synchronized itself; every caller, the timer lambda included, holds the lock.
     */
    private void sendProgress() {
        sending = true;

        // The update timer is dropped because every send result schedules the next step itself.
        cancelProgressUpdateTimer();

        // The snapshot is what gets subtracted afterwards, so gains added while the request is out
        // are kept.
        final AchievementProgress unsentProgress = this.unsentProgress;
        // The client's error is ignored here; a null progress alone marks the send as failed.
        client.addProgress(unsentProgress, (progress, error) -> handleSendResultWithUpdatedProgress(progress, unsentProgress));
    }

    /**
     * The sentProgress parameter is the snapshot that was sent and hides the field of the same
     * name.
     */
    private synchronized void handleSendResultWithUpdatedProgress(AchievementProgress progress, AchievementProgress sentProgress) {
        sending = false;
        lastSendDate = new Date();

        if (progress != null) {
            this.sentProgress = progress;

            // Example: 5 km was sent and 2 km arrived meanwhile, so unsent is 7 km; 7 − 5 leaves 2
            // km, which is not zero, so another send is scheduled.
            unsentProgress = unsentProgress.progressByExcludingProgress(sentProgress);

            this.localProgressStorage.storeSentProgress(this.sentProgress);
            this.localProgressStorage.storeUnsentProgress(unsentProgress);

            if (unsentProgress.isZero()) {
                scheduleProgressUpdateWithTimeInterval(updateTimeInterval);

            } else {
                scheduleProgressSend();
            }

        } else {
            // A failed send is retried one sendTimeInterval later, and unsentProgress is left as
            // it was.
            scheduleProgressSend();
        }
    }

    private void scheduleProgressSend() {
        LogWriter.log("AchievementProgressSaver: Timer Start");

        // The timer body clears sendTimer under the lock before sending, so addProgress sees no
        // waiting timer from then on.
        sendTimer = ScheduledExecutor.schedule(() -> {
            synchronized (AchievementProgressSaver.this) {
                sendTimer = null;
                sendProgress();
            }
        }, sendTimeInterval);
    }

    /**
     * Callers must hold the lock because updating is set here without synchronization.
     */
    private void updateProgress() {
        updating = true;

        client.getProgressWithHandler(this::handleUpdateResultWithProgress);
    }

    private synchronized void handleUpdateResultWithProgress(AchievementProgress progress, Object error) {
        updating = false;

        if (progress != null) {
            sentProgress = progress;
            localProgressStorage.storeSentProgress(sentProgress);

        } else {
            // Only a failed fetch schedules a retry; a successful fetch leaves no update timer
            // running.
            scheduleProgressUpdateWithTimeInterval(updateTimeInterval);
        }

        // The handlers are copied and the list cleared under the lock, so handlers added later
        // wait for the next fetch. Posting to the main looper runs them outside this lock.
        ArrayList<UpdateHandler> handlers = new ArrayList<>(updateHandlers);
        updateHandlers.clear();

        new Handler(Looper.getMainLooper()).post(() -> {
            for (UpdateHandler handler : handlers) {
                handler.onHandle(progress != null, error);
            }
        });
    }

    /**
     * Any exception thrown while scheduling is logged, and updateTimer keeps its old value.
     */
    private void scheduleProgressUpdateWithTimeInterval(long timeInterval) {
        try {
            LogWriter.log("AchievementProgressSaver: Timer Start");

            updateTimer = ScheduledExecutor.schedule(() -> {
                synchronized (AchievementProgressSaver.this) {
                    updateTimer = null;
                    updateProgress();
                }
            }, timeInterval);

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private void cancelProgressUpdateTimer() {
        try {
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private void cancelProgressSendTimer() {
        try {
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer = null;
            }

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}

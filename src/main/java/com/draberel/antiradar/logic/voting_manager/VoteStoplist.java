/*
 * Keeps the list of danger identifiers to hide, guarded by this object's monitor. Each change
 * updates the in-memory list at once, then writes a copy to settings on the ScheduledExecutor.
 * After the write it posts a "VoteStoplistDidChange" notification carrying the affected
 * identifier, or null when the whole list was cleared. loadEntriesAsync replaces the list from
 * settings in the background.
 */
package com.draberel.antiradar.logic.voting_manager;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VoteStoplist {
    /**
     * Replaced wholesale by loadEntries; every other access goes through synchronized methods or
     * their callees.
     */
    private ArrayList<VoteStoplistEntry> entries = new ArrayList<>();

    public void loadEntriesAsync() {
        LogWriter.log(getClass().getSimpleName() + " loadEntries: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadEntries();
            }
        });
    }

    /**
     * A null result from settings leaves the current list in place, so entries added before
     * loading finished are kept.
     */
    private void loadEntries() {
        ArrayList<VoteStoplistEntry> voteStoplistEntries = AntiRadarSystem.getInstance().getSettings().getVoteStoplistEntries();
        if (voteStoplistEntries != null) {
            entries = voteStoplistEntries;
        }
    }

    public synchronized int getEntryCount() {
        return entries.size();
    }

    public synchronized List<VoteStoplistEntry> getEntries() {
        // Returns a copy, so callers can iterate over or modify it without touching this list or
        // holding its lock.
        return Collections.synchronizedList(new ArrayList<>(entries));
    }

    public synchronized boolean hasEntryForDangerWithIdentifier(String dangerIdentifier) {
        int index = indexOfEntryWithDangerIdentifier(dangerIdentifier);
        return index != -1;
    }

    /**
     * A repeated identifier is ignored, with no save and no notification; otherwise the save and
     * the notification follow asynchronously.
     */
    public synchronized void addEntryForDangerWithIdentifier(final String dangerIdentifier, Date date) {
        if (hasEntryForDangerWithIdentifier(dangerIdentifier)) {
            return;
        }

        VoteStoplistEntry entry = new VoteStoplistEntry(dangerIdentifier, date);

        entries.add(entry);
        synchronizeEntriesAsync(new OnCompletion() {
            @Override
            public void onCompletion(boolean success) {
                NotificationCenter.getInstance().postNotification("VoteStoplistDidChange", dangerIdentifier);
            }
        });
    }

    public synchronized void removeEntryForDangerWithIdentifier(final String dangerIdentifier) {
        int index = indexOfEntryWithDangerIdentifier(dangerIdentifier);
        if (index == -1) {
            return;
        }

        // Removes by the position found above, which is the first match only; add never inserts a
        // duplicate identifier.
        entries.remove(index);
        synchronizeEntriesAsync(new OnCompletion() {
            @Override
            public void onCompletion(boolean success) {
                NotificationCenter.getInstance().postNotification("VoteStoplistDidChange", dangerIdentifier);
            }
        });
    }

    public synchronized void removeAllEntries() {
        // Clearing an already empty list saves and posts nothing.
        if (entries.size() > 0) {
            entries.clear();
            synchronizeEntriesAsync(new OnCompletion() {
                @Override
                public void onCompletion(boolean success) {
                    NotificationCenter.getInstance().postNotification("VoteStoplistDidChange", null);
                }
            });
        }
    }

    /**
     * Persists a copy of the list, taken when submitting, from the executor thread, and always
     * reports success.
     */
    private void synchronizeEntriesAsync(final OnCompletion handler) {
        LogWriter.log(getClass().getSimpleName() + " synchronizeEntriesAsync: submit");
        // Copied now, while the calling mutator holds the lock, so the background write stores the
        // list exactly as this change left it, even if more changes happen before it runs.
        final ArrayList<VoteStoplistEntry> entriesCopy = new ArrayList<>(entries);

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AntiRadarSystem.getInstance().getSettings().setVoteStoplistEntries(entriesCopy);

                if (handler != null) {
                    handler.onCompletion(true);
                }
            }
        });
    }

    private synchronized int indexOfEntryWithDangerIdentifier(String dangerIdentifier) {
        // Linear search comparing each stored identifier with equals; returns -1 when the
        // identifier is absent.
        for (int i = 0; i < entries.size(); i++) {
            VoteStoplistEntry entry = entries.get(i);
            if (entry.getDangerIdentifier().equals(dangerIdentifier)) {
                return i;
            }
        }
        return -1;
    }
}

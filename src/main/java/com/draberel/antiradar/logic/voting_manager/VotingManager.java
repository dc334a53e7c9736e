/*
 * Records the user's up and down votes on dangers: when online each vote is sent straight to the
 * online database, otherwise it is queued as a map in a file-backed list that is replayed one
 * entry at a time after a "NetworkStateDidChange" notification. Every vote also goes to the local
 * VoteStorage, to the likes synchronizer and, unless record-only, to the achievement center. With
 * the hide-downvoted setting on, a downvote adds the danger and its linked average-speed partner
 * to the stop list. initialize registers the observer and starts loading; the queue and the old
 * voted list load on ScheduledExecutor, so both may still be null.
 */
package com.draberel.antiradar.logic.voting_manager;

import android.content.Context;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.database.online_db.DangerVoteRequest;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.voting_manager.likes.LikesSynchronizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class VotingManager implements Observer {
    final private Context context;
    final private AchievementCenter achievementCenter;
    final private VoteStoplist voteStoplist;
    final private VoteStorage storage;
    final private AverageSpeedTracker averageSpeedTracker;
    final private LikesSynchronizer likeSynchronizer;
    /**
     * Identifiers read from the old voted-list file, used only by shouldVoteForDanger; null until
     * loadVotedList has run.
     */
    private ArrayList<String> votedDangers;

    /**
     * The old file only fills votedDangers; the new file backs VoteStorage, which records every
     * vote made here.
     */
    private static final String OLD_VOTED_LIST_FILENAME = "votedList";
    private static final String NEW_VOTED_LIST_FILENAME = "newVotedList";

    /**
     * Keys of each queued request map, holding a String identifier, a Date, a Boolean upvote flag
     * and a Boolean recordOnly flag; sendDelayed casts each value back to exactly these types.
     */
    private static final String DelayedReqFieldID = "DelayedReqFieldID";
    private static final String DelayedReqFieldDate = "DelayedReqFieldDate";
    private static final String DelayedReqFieldVote = "DelayedReqFieldVote";
    private static final String DelayedReqFieldRecordOnly = "DelayedReqFieldRecordOnly";

    private static final String STORAGE_FILENAME = "delayedVotingRequests";

    /**
     * FIFO queue of votes made offline, where the head is always the next one sent; null until the
     * file load runs or the first offline vote creates it.
     */
    private ArrayList<HashMap<String, Object>> delayedVotingRequests;

    public VotingManager(Context context,
                         AchievementCenter achievementCenter,
                         VoteStoplist voteStoplist,
                         AverageSpeedTracker averageSpeedTracker) {
        this.context = context;
        this.achievementCenter = achievementCenter;
        this.voteStoplist = voteStoplist;
        this.averageSpeedTracker = averageSpeedTracker;
        this.storage = new VoteStorage(context, NEW_VOTED_LIST_FILENAME);
        this.likeSynchronizer = LikesSynchronizer.defaultLikeSynchronizer(context);
    }

    /**
     * Loading of the queue and the voted list is submitted to ScheduledExecutor, so both fields
     * stay null until those tasks run. shouldVoteForDanger and an offline markDanger called before
     * then handle the missing lists.
     */
    public void initialize() {
        // Any network state change triggers update, and so sendDelayed, which itself returns early
        // while offline.
        NotificationCenter.getInstance().addObserver("NetworkStateDidChange", this);
        loadDelayedRequestsAsync();
        loadVotedListAsync();
        storage.loadEntries();
        likeSynchronizer.loadObjectsAsync();
    }

    //region getters

    public VoteStoplist getVoteStoplist() {
        return voteStoplist;
    }
    public LikesSynchronizer getLikeSynchronizer() {
        return likeSynchronizer;
    }

    //endregion

    public boolean shouldVoteForDanger(Danger danger) {
        // Dangers with an invalid identifier are never offered for voting.
        if (!danger.isValidObjectIdentifier()) {
            return false;
        }
        // Before the async load finishes the old list is skipped, so VoteStorage alone decides.
        if (votedDangers != null && votedDangers.contains(danger.getObjectIdentifier())) {
            return false;
        }
        return storage.shouldVoteForDanger(danger);
    }

    /**
     * Uses the current time and recordOnly false, so the vote also counts toward achievements.
     */
    public void markDangerVotedUp(Danger danger) {
        markDanger(danger, new Date(), true, false);
    }

    public void markDangerDownVoted(Danger danger) {
        markDanger(danger, new Date(), false, false);
    }

    /**
     * Order of steps: send or queue the vote, optionally stop-list on a downvote, store it
     * locally, update the like, then count the achievement. Invalid identifiers do nothing at all.
     */
    public void markDanger(Danger danger, Date date, boolean upvote, boolean recordOnly) {
        if (!danger.isValidObjectIdentifier()) {
            return;
        }

        voteForDanger(danger, date, upvote, recordOnly);

        // A null date skips the stop list even for a downvote; otherwise the user's hide-downvoted
        // setting decides.
        if (!upvote && date != null) {
            if (AntiRadarSystem.getInstance().getSettings().isHideDownvotedDangers()) {
                addToStoplist(danger, date);
                // Only stops tracking when the danger is a speed camera.
                stopAverageSpeedTracker(danger);
            }
        }

        storage.storeVoteForDanger(danger);
        // A downvote is kept as a false like value, not removed; only cancelMarkForDanger removes
        // the like entry.
        likeSynchronizer.setLiked(upvote, danger.getObjectIdentifier());

        if (!recordOnly) {
            achievementCenter.recordVote();
        }
    }

    public void cancelMarkForDanger(Danger danger, boolean wasUpvoted) {
        cancelMarkForDanger(danger, new Date(), wasUpvoted);
    }

    /**
     * Undoes a vote by sending the opposite vote as record-only: cancelling an upvote sends Down,
     * cancelling a downvote sends Up. No achievement is recorded, and the local vote and like
     * entries are removed rather than flipped.
     */
    void cancelMarkForDanger(Danger danger, Date date, boolean wasUpvoted) {
        if (!danger.isValidObjectIdentifier()) {
            return;
        }

        voteForDanger(danger, date, !wasUpvoted, true);

        if (!wasUpvoted) {
            // Only a cancelled downvote can have put the danger on the stop list, so only then is
            // it removed, whatever the current setting.
            removeDangerFromStoplist(danger);
        }

        storage.removeVoteForDangerWithIdentifierAsync(danger.getObjectIdentifier());
        likeSynchronizer.removeObjectWithIdentifier(danger.getObjectIdentifier());
    }

    public void addToStoplist(Danger danger) {
        addToStoplist(danger, new Date());
    }

    /**
     * Adds the entry with the vote's date, then follows the average-speed relation so both ends of
     * the pair are listed.
     */
    private void addToStoplist(Danger danger, Date date) {
        voteStoplist.addEntryForDangerWithIdentifier(danger.getObjectIdentifier(), date);
        String averageSpeedRelationObjectIdentifer = danger.getAverageSpeedRelationObjectIdentifer();
        if (averageSpeedRelationObjectIdentifer != "          ") {
            if (!voteStoplist.hasEntryForDangerWithIdentifier(averageSpeedRelationObjectIdentifer)) {
                // Recurses through the related danger so a linked average-speed pair is stopped
                // together. A related danger already listed is not followed, which ends the
                // recursion.
                danger.getAverageSpeedRelationDanger(danger1 -> addToStoplist(danger1, date));
            }
        }
    }

    /**
     * Mirrors addToStoplist: the related danger is followed only while it still has an entry, so
     * each danger is removed once and the recursion stops.
     */
    public void removeDangerFromStoplist(Danger danger) {
        voteStoplist.removeEntryForDangerWithIdentifier(danger.getObjectIdentifier());
        if (danger.getAverageSpeedRelationObjectIdentifer() != "          ") {
            if ((voteStoplist.hasEntryForDangerWithIdentifier(danger.getAverageSpeedRelationObjectIdentifer()))) {
                danger.getAverageSpeedRelationDanger(danger1 -> removeDangerFromStoplist(danger1));
            }
        }
    }

    /**
     * Sends only the head of the queue; when its completion arrives with a null result the head is
     * removed, the queue saved and the next one sent, so the queue drains serially. Any other
     * result leaves the head in place until the next network change.
     */
    public void sendDelayed() {
        if (!AntiRadarSystem.getInstance().isOnline()) {
            return;
        }

        if (delayedVotingRequests == null || delayedVotingRequests.size() == 0) {
            return;
        }

        HashMap<String, Object> request = delayedVotingRequests.get(0);
        DangerVoteRequest.voteRequestForDanger((String)request.get(DelayedReqFieldID),
                (Date)request.get(DelayedReqFieldDate),
                ((Boolean)request.get(DelayedReqFieldVote)) ? DangerVoteRequest.VoteType.Up : DangerVoteRequest.VoteType.Down,
                (Boolean)request.get(DelayedReqFieldRecordOnly),
                new DangerVoteRequest.OnlineDatabaseVoteRequestHandler() {
                    @Override
                    public void onlineDatabaseVoteRequestHandlerCompletion(Object result) {
                        // A null result is taken as a delivered vote; remove drops the first map
                        // equal to this request.
                        if (result == null) {
                            delayedVotingRequests.remove(request);
                            storeDelayedRequestsAsync();
                            sendDelayed();
                        }
                    }
                });
    }

    //region Observer

    @Override
    public void update(Observable observable, Object o) {
        sendDelayed();
    }

    //endregion

    //region Private methods

    private void loadDelayedRequestsAsync() {
        LogWriter.log(getClass().getSimpleName() + " loadDelayedRequestsAsync: submit");
        ScheduledExecutor.submit(() -> loadDelayedRequest());
    }

    /**
     * Merges the file with any votes queued before the load ran: file [A, B] and memory [B, C]
     * give [A] after removeAll, then [A, B, C]. HashMap equality compares contents, so a duplicate
     * vote counts as the same entry.
     */
    private void loadDelayedRequest() {
        ArrayList<HashMap<String, Object>> loaded = (ArrayList<HashMap<String, Object>>) FileTools.loadObjectFromInternalStorage(context, STORAGE_FILENAME);
        if (loaded == null) {
            loaded = new ArrayList<>();
        }
        if (delayedVotingRequests != null) {
            // A vote queued before this load may already have been saved to the file; it is kept
            // once.
            loaded.removeAll(delayedVotingRequests);
            loaded.addAll(delayedVotingRequests);
        }
        delayedVotingRequests = loaded;
    }

    private void storeDelayedRequestsAsync() {
        LogWriter.log(getClass().getSimpleName() + " storeDelayedRequestsAsync: submit");
        // Saves a copy taken when submitting, so later changes cannot break the write.
        final ArrayList<HashMap<String, Object>> requestsCopy = new ArrayList<>(delayedVotingRequests);
        ScheduledExecutor.submit(() -> FileTools.saveObjectToInternalStorage(context, STORAGE_FILENAME, requestsCopy));
    }

    private void loadVotedListAsync() {
        LogWriter.log(getClass().getSimpleName() + " loadVotedListAsync: submit");
        ScheduledExecutor.submit(() -> loadVotedList());
    }

    /**
     * Runs on the executor; a missing or unreadable file leaves an empty list, so votedDangers is
     * non-null afterwards.
     */
    private void loadVotedList() {
        votedDangers = (ArrayList<String>) FileTools.loadObjectFromInternalStorage(context, OLD_VOTED_LIST_FILENAME);
        if (votedDangers == null) {
            votedDangers = new ArrayList<>();
        }
    }

    /**
     * Online votes are sent with no completion handler and are not queued; only offline votes go
     * to the delayed queue.
     */
    private void voteForDanger(Danger danger, Date date, boolean upvote, boolean recordOnly) {
        if (AntiRadarSystem.getInstance().isOnline()) {
            DangerVoteRequest.VoteType voteType = upvote ? DangerVoteRequest.VoteType.Up : DangerVoteRequest.VoteType.Down;
            DangerVoteRequest.voteRequestForDanger(danger.getObjectIdentifier(), date, voteType, recordOnly, null);
        }
        else {
            saveRequestForDanger(danger.getObjectIdentifier(), date, upvote, recordOnly);
        }
    }

    /**
     * Builds a queue entry with the four field keys and saves the whole queue each time.
     */
    private void saveRequestForDanger(String dangerObjectIdentifier, Date date, boolean up, boolean recordOnly) {
        if (!Danger.isValidDangerObjectIdentifier(dangerObjectIdentifier)) {
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put(DelayedReqFieldID, dangerObjectIdentifier);
        map.put(DelayedReqFieldDate, date);
        map.put(DelayedReqFieldVote, up);
        map.put(DelayedReqFieldRecordOnly, recordOnly);

        // A queue created here before the file has loaded is merged by loadDelayedRequest rather
        // than replaced.
        if (delayedVotingRequests == null) {
            delayedVotingRequests = new ArrayList<>();
        }
        delayedVotingRequests.add(map);
        storeDelayedRequestsAsync();
    }

    private void stopAverageSpeedTracker(Danger danger) {
        if (danger.getType() == DangerType.SpeedCamera) {
            averageSpeedTracker.manuallyStopTracking();
        }
    }

    //endregion
}

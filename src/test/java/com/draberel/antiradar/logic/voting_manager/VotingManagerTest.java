/*
 * Checks the voting manager against a running Parse server. A down vote on one danger of a linked
 * pair is stored on the server and puts both dangers on the vote stop-list. That stop-list then
 * blocks warnings through its tracker condition, and the vote later syncs as a negative like. An
 * up vote made offline stays unsent until the network returns and the change is announced. Server
 * rows are read back by danger identifier.
 */
package com.draberel.antiradar.logic.voting_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.DangerTrackerCondition;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.testing.ServerDangers;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.testing.Until;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voting on a passed danger, against the local Parse server (stubs/parse-server). */
@RunWith(RobolectricTestRunner.class)
public class VotingManagerTest {

    private AntiRadarSystem system;

    /**
     * Runs before each test, against the one system instance shared across the process.
     */
    @Before
    public void startApp() {
        system = AppStart.started();
    }

    @Test
    public void downVoteIsSentLikedAndStopsTheAverageSpeedPair() throws Exception {
        Coord spot = ServerDangers.freshSpot();
        // The first danger's identifier is passed when the second is created, linking the two into
        // the pair that the vote must stop together.
        String end = ServerDangers.create(259, spot, 60, null);
        String start = ServerDangers.create(4, spot, 60, end);
        Danger danger = ServerDangers.loaded(spot, start);

        system.getVotingManager().markDangerDownVoted(danger);

        // Sending happens asynchronously, so the test waits on the server's rows rather than on
        // the call.
        Until.holds("the vote on the server", () -> votes(start).length() == 1);
        assertEquals(0, votes(start).getJSONObject(0).getInt("vote"));
        VoteStoplist stoplist = system.getVoteStoplist();
        // Only start was voted on; end reaching the stop-list shows that the pair is stopped as
        // one.
        Until.holds("the pair in the stop-list", () -> stoplist.hasEntryForDangerWithIdentifier(end));
        assertTrue(stoplist.hasEntryForDangerWithIdentifier(start));
        Location here = new Location(spot.getLatitude(), spot.getLongitude(), 60, 0, System.currentTimeMillis(), 5);
        // Any condition of the stop-list type must refuse a warning for the voted danger at its
        // own spot.
        for (DangerTrackerCondition condition : system.getDangerTracker().getConfiguration().getConditions()) {
            if (condition instanceof VoteStoplistDangerTrackerCondition) {
                assertFalse(condition.allowsEventForDanger(danger, here));
            }
        }

        // Likes are sent on an explicit synchronize; the down vote must appear with value false.
        system.getVotingManager().getLikeSynchronizer().synchronize();
        Until.holds("the like on the server", () -> likes(start).length() == 1);
        assertFalse(likes(start).getJSONObject(0).getBoolean("value"));
    }

    @Test
    public void offlineVoteWaitsForTheNetwork() {
        Coord spot = ServerDangers.freshSpot();
        String id = ServerDangers.create(1, spot, 60, null);
        Danger danger = ServerDangers.loaded(spot, id);
        // the app's own context: the system is made once per process, with the first test's application
        Context app = system.getContext();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline vote.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network, the app sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        system.getVotingManager().markDangerVotedUp(danger);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first shows the vote was held back, not just late: with no network, nothing
        // reached the server.
        assertEquals(0, votes(id).length());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        NotificationCenter.getInstance().postNotification("NetworkStateDidChange", null); // as NetworkChangeReceiver does
        Until.holds("the queued vote on the server", () -> votes(id).length() == 1);
    }

    /**
     * Finds the server rows of the given class whose dangerId field equals the given identifier.
     */
    private static JSONArray votes(String dangerId) {
        return ServerRows.find("DangerVote", "{\"dangerId\":\"" + dangerId + "\"}");
    }

    private static JSONArray likes(String dangerId) {
        return ServerRows.find("LikeRecord", "{\"dangerId\":\"" + dangerId + "\"}");
    }
}

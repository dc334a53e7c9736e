package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.testing.ServerDangers;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.testing.Until;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A driver's own speed limit for a danger, against the local Parse server (stubs/parse-server). */
@RunWith(RobolectricTestRunner.class)
public class AccountDangerSpeedLimitManagerTest {

    private AntiRadarSystem system;
    private AccountDangerSpeedLimitManager manager;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void startApp() {
        system = AppStart.started();
        manager = system.getAccountDangerSpeedLimitManager();
        connectivity = (ConnectivityManager) system.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so a test can restore the connection after going offline.
        network = connectivity.getActiveNetworkInfo();
        // the start's synchronization is over (its cache written) before a test corrects anything
        Until.holds("the start's synchronization", () -> manager.getCacheStorage().storedValueDictionary() != null);
    }

    @Test
    public void offlineCorrectionIsUsedAtOnceAndSentWhenBackOnline() throws Exception {
        Coord spot = ServerDangers.freshSpot();
        String id = ServerDangers.create(1, spot, 60, null);
        Danger danger = ServerDangers.loaded(spot, id);

        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.correctDanger(danger, 40);
        Until.holds("the correction kept on the device", () -> Integer.valueOf(40).equals(manager.valueForDangerWithIdentifier(id)));
        // While offline, nothing has reached the server.
        assertEquals(0, corrections(id).length());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        manager.saveDelayedRecords(); // as the system does when the app comes back to the foreground
        // The upload is asynchronous, so this polls until the row appears.
        Until.holds("the correction on the server", () -> corrections(id).length() == 1);
        assertEquals(40, corrections(id).getJSONObject(0).getInt("value"));
        assertEquals(Integer.valueOf(40), manager.valueForDangerWithIdentifier(id));
    }

    @Test
    public void uploadRefusedForTheSessionDoesNotHoldBackLaterCorrections() {
        Coord spot = ServerDangers.freshSpot();
        String first = ServerDangers.create(1, spot, 60, null);
        String second = ServerDangers.create(1, spot, 90, null);

        system.setNotRequestAgainOnThisSession(true);
        manager.setValue(50, first); // refused at once; the refusal frees the saving slot on the manager's executor
        system.setNotRequestAgainOnThisSession(false);

        // The driver corrects another danger until an upload starts: it can only once the slot is free,
        // and the pending correction goes up after it.
        Until.holds("both corrections on the server", () -> {
            // Runs on every poll. Repeated sets must not add rows, because each danger must end
            // with exactly one correction.
            manager.setValue(70, second);
            return corrections(first).length() == 1 && corrections(second).length() == 1;
        });
        // the loop's last upload ends here: the next test's app drops a reply still on its way
        Until.holds("nothing left to send", () -> Map.of().equals(manager.getTemporaryStorage().storedRecordDictionary()));
    }

    private static JSONArray corrections(String dangerId) {
        // The id is spliced into a JSON string literal, so it must hold no quote or backslash.
        return ServerRows.find("UserDangerSpeedLimitCorrection", "{\"dangerId\":\"" + dangerId + "\"}");
    }
}

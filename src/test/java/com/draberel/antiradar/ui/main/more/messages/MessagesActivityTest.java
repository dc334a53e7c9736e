/*
 * Checks the path of a developers' message from the local Parse server to the messages screen and
 * back. A ChatMessage row with isSupportMessage true is stored for this install's uuid, the app is
 * started, and the test waits until "NewDevelopersMessageArrived" reaches its observer. The screen
 * must then list that text last, and sending an answer must store a row with isSupportMessage
 * false for the same uuid.
 */
package com.draberel.antiradar.ui.main.more.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.testing.Until;

import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A developers' message stored on the local Parse server reaches the user, who answers it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    @Test
    public void developerMessageIsAnnouncedListedAndAnswered() {
        String uuid = Account.getInstance().getUUID();
        // The nanoTime suffix makes the text unique to this run, so finding it as the last item
        // cannot come from a row left on the server earlier.
        String text = "Hello from the developers " + System.nanoTime();
        ServerRows.create("ChatMessage", "{\"uuid\":\"" + uuid + "\",\"text\":\"" + text + "\",\"isSupportMessage\":true}");
        AtomicBoolean announced = new AtomicBoolean();
        Observer screen = (o, arg) -> announced.set(true);
        // NotificationCenter is a singleton, so the observer is registered before the app starts,
        // or it could miss the announcement.
        NotificationCenter.getInstance().addObserver("NewDevelopersMessageArrived", screen);

        AppStart.started(); // its start actions ask chat_status
        Until.holds("the new message announced", () -> {
            // Each poll lets the main looper run 100 ms so that notifications posted to it are
            // delivered.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return announced.get();
        });
        assertTrue(AntiRadarSystem.getMessagesSystem().needsToDisplayNewMessages());

        MessagesActivity activity = Robolectric.setupActivity(MessagesActivity.class);
        ListView list = activity.findViewById(R.id.messages_list);
        // The list is filled asynchronously, so the test waits for a non-empty adapter before
        // reading its last item.
        Until.holds("the messages listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int last = list.getAdapter().getCount() - 1;
        assertEquals(text, ((java.util.Map<?, ?>) list.getAdapter().getItem(last)).get("text"));

        ((EditText) activity.findViewById(R.id.messages_input)).setText("Thank you");
        activity.findViewById(R.id.messages_send).performClick();
        Until.holds("the answer stored", () -> ServerRows.find("ChatMessage",
                "{\"uuid\":\"" + uuid + "\",\"text\":\"Thank you\",\"isSupportMessage\":false}").length() > 0);
        // The observer is removed so the singleton does not keep it into later tests.
        NotificationCenter.getInstance().removeObserver("NewDevelopersMessageArrived", screen);
    }
}

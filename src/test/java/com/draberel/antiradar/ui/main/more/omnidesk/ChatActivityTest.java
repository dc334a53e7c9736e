/*
 * Checks the support chat and knowledge base against the local desk stub. The test creates a case
 * for this install's uuid and adds a staff reply, so the case holds two messages: the question and
 * the reply. The app's start actions load it and set the new-message flag. Opening the chat shows
 * both messages and clears the flag, and a fresh KnowledgeBase must not raise it again. Sending an
 * answer must bring the case to three messages.
 */
package com.draberel.antiradar.ui.main.more.omnidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.knowledgebase.KnowledgeBase;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.testing.Until;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The support desk stand-in (stubs/omnidesk): a reply is announced, shown and answered; the articles are listed. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void supportReplyIsAnnouncedOnceShownAndAnswered() throws Exception {
        String uuid = Account.getInstance().getUUID();
        // The case id returned by the desk is needed to post the staff reply into the same case.
        String caseId = ServerRows.desk("POST", "/cases",
                "{\"user_id\":\"" + uuid + "\",\"group\":18111,\"subject\":\"Question\",\"content\":\"Where is the camera list?\"}")
                .getJSONObject("case").getString("id");
        ServerRows.desk("POST", "/cases/" + caseId + "/messages", "{\"content\":\"In the settings.\",\"staff\":true}");

        AppStart.started().onStartActions(); // the start actions load the user's case
        KnowledgeBase knowledgeBase = AntiRadarSystem.getKnowledgeBase();
        // The flag is set by the start actions' load, which finishes asynchronously, so it is
        // polled.
        Until.holds("the reply announced", knowledgeBase::isNewMessageArrived);

        ChatActivity activity = Robolectric.setupActivity(ChatActivity.class);
        ListView list = activity.findViewById(R.id.chat_list);
        // Exactly two rows: the question at index 0 and the staff reply at index 1.
        Until.holds("the case shown", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("In the settings.", ((Map<?, ?>) list.getAdapter().getItem(1)).get("text"));
        // Showing the case counts as reading the reply, so the flag is cleared.
        assertFalse(knowledgeBase.isNewMessageArrived());

        // A new KnowledgeBase on the same context stands for the next app start; it must find the
        // reply already marked as seen.
        KnowledgeBase afterRestart = new KnowledgeBase(activity.getApplicationContext());
        afterRestart.initialize();
        // initialize must run before loadCaseMessages; the load is asynchronous, so the test polls
        // until getCaseMessages is non-null.
        afterRestart.loadCaseMessages();
        Until.holds("the case reloaded", () -> afterRestart.getCaseMessages() != null);
        assertFalse("a reply already seen is not announced again", afterRestart.isNewMessageArrived());

        ((EditText) activity.findViewById(R.id.chat_input)).setText("Found it, thanks");
        activity.findViewById(R.id.chat_send).performClick();
        // Three messages: question, staff reply and this answer.
        Until.holds("the answer on the desk", () -> messagesOf(uuid).length() == 3);
    }

    @Test
    public void knowledgeBaseListsTheArticlesOfTheAppsCategory() {
        AppStart.started();
        KnowledgeBaseActivity activity = Robolectric.setupActivity(KnowledgeBaseActivity.class);
        ListView list = activity.findViewById(R.id.knowledge_base_list);
        // The stub's category holds three articles, and the list shows their titles, the first
        // being the one checked below.
        Until.holds("the articles listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("How do I add a danger?", list.getAdapter().getItem(0));
    }

    /**
     * Returns the messages of the last case the desk lists for the uuid, which the test expects to
     * be the one it created. Any exception is rethrown as an AssertionError, because the lambda
     * given to Until.holds cannot throw checked exceptions.
     */
    private static JSONArray messagesOf(String uuid) {
        try {
            JSONArray cases = ServerRows.desk("GET", "/cases?user_id=" + uuid, null).getJSONArray("cases");
            JSONObject last = cases.getJSONObject(cases.length() - 1);
            return last.getJSONArray("messages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Talks to a support-desk HTTP API whose base URL comes from a system property with a fallback.
 * load fetches the articles. requestCaseMessages fetches the user's last case and remembers its id
 * and messages; loadCaseMessages runs it on the executor and then flags a new staff reply.
 * sendMessage either opens a case or appends to the remembered one, so it needs an earlier
 * requestCaseMessages to find an existing case. saveCaseData stores the newest message id in
 * private preferences, and initialize reads it back, so a seen reply is not flagged again after a
 * restart.
 */
package com.draberel.antiradar.logic.knowledgebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;
import com.draberel.antiradar.BuildConfig;
import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.HttpExceptionLogger;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.messages.Author;
import com.draberel.antiradar.logic.messages.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The support desk: the knowledge base articles of the app's category and the user's support
 * case (group BuildConfig.OMNI_GROUP). A staff reply the user has not seen yet is flagged and
 * posted as "NewMessageArrived".
 */
public class KnowledgeBase {

    public static class Article {
        private final String title;
        private final String content;

        Article(String title, String content) {
            this.title = title;
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * Read once when the class loads, so setting the system property redirects every request.
     */
    private static final String URL = System.getProperty("antiradar.omnidesk.url", "https://support.example/api");
    private static final String PREFERENCES_NAME = "KnowledgeBaseCase";
    private static final String KEY_SEEN_MESSAGE_ID = "SeenMessageId";
    /**
     * One fixed author uuid is shared by every staff message, whatever the staff member's name.
     */
    static final String STAFF_UUID = "administration";

    private final Context context;
    private List<Article> articles;
    /**
     * Id of the user's latest case, set by requestCaseMessages or when sendMessage opens a case;
     * null means no case is known yet.
     */
    private String caseId;
    private List<Message> caseMessages;
    private String seenMessageId;
    private boolean newMessageArrived;

    public KnowledgeBase(Context context) {
        this.context = context;
    }

    /**
     * Must run before loadCaseMessages. Otherwise seenMessageId is null and the last staff reply
     * is always announced.
     */
    public void initialize() {
        seenMessageId = preferences(context).getString(KEY_SEEN_MESSAGE_ID, null);
    }

    /**
     * Blocking: loads the articles of the app's knowledge base category.
     */
    public void load() {
        JSONObject result = request("GET", "/kb/articles?category=" + Config.OMNI_CATEGORY_ID, null);
        if (result == null) {
            return;
        }
        List<Article> list = new ArrayList<>();
        JSONArray items = result.optJSONArray("articles");
        // When the request succeeds, a missing array gives an empty list rather than null.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            list.add(new Article(item.optString("title"), item.optString("content")));
        }
        articles = list;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void loadCaseMessages() {
        ScheduledExecutor.submit(() -> {
            // A null result means the request failed, so the old messages and the flag are left
            // unchanged.
            if (requestCaseMessages() != null) {
                checkNewMessage();
            }
        });
    }

    /**
     * Blocking: loads the user's case with its messages, oldest first. Null when the desk can't be
     * reached; an empty list when the user has no case yet.
     */
    public synchronized List<Message> requestCaseMessages() {
        String uuid = Account.getInstance().getUUID();
        JSONObject result = request("GET", "/cases?group=" + BuildConfig.OMNI_GROUP + "&user_id=" + Uri.encode(uuid), null);
        if (result == null) {
            return null;
        }
        List<Message> messages = new ArrayList<>();
        JSONArray cases = result.optJSONArray("cases");
        if (cases != null && cases.length() > 0) {
            // Only the last case in the response is used; earlier cases are ignored.
            JSONObject lastCase = cases.optJSONObject(cases.length() - 1);
            caseId = lastCase.optString("id");
            JSONArray items = lastCase.optJSONArray("messages");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Staff messages get STAFF_UUID as author and the user's own get the account uuid,
                // so checkNewMessage can tell them apart by uuid alone.
                Author author = item.optBoolean("staff")
                        ? new Author(STAFF_UUID, item.optString("author"))
                        : new Author(uuid, item.optString("author"));
                // created_at is read as milliseconds since the epoch; a missing value gives 0,
                // which is the epoch itself.
                messages.add(new Message(item.optString("id"), item.optString("content"), author, new Date(item.optLong("created_at"))));
            }
        }
        // When the user has no case, caseMessages becomes an empty list and caseId keeps its
        // previous value.
        caseMessages = messages;
        return messages;
    }

    public List<Message> getCaseMessages() {
        return caseMessages;
    }

    /**
     * Blocking: adds the text to the user's case, opening a case with the given subject when the
     * user has none. Returns false when the desk did not take it.
     */
    public synchronized boolean sendMessage(String text, String subject) {
        try {
            JSONObject body = new JSONObject();
            body.put("content", text);
            // With no known case, the first message opens one and carries user details, app
            // details and the subject. Otherwise the subject is not sent.
            if (caseId == null) {
                body.put("group", BuildConfig.OMNI_GROUP);
                body.put("user_id", Account.getInstance().getUUID());
                body.put("user_name", Account.getInstance().getDisplayName());
                body.put("subject", subject);
                body.put("app_info", Config.getInstance().getAppInfo());
                JSONObject result = request("POST", "/cases", body);
                if (result == null) {
                    return false;
                }
                // getJSONObject throws when the reply lacks a case object. The catch below then
                // returns false, and caseId stays null.
                caseId = result.getJSONObject("case").optString("id");
                return true;
            }
            // Success means only that the reply parsed as a JSON object; its content is not
            // checked.
            return request("POST", "/cases/" + caseId + "/messages", body) != null;
        } catch (Exception e) {
            LogWriter.logException(e);
            return false;
        }
    }

    public boolean isNewMessageArrived() {
        return newMessageArrived;
    }

    public void setNewMessageArrived(boolean newMessageArrived) {
        this.newMessageArrived = newMessageArrived;
    }

    /**
     * Remembers the latest message of the case as seen, so it is not announced again.
     */
    public void saveCaseData(Activity activity) {
        List<Message> messages = caseMessages;
        if (messages != null && messages.size() > 0) {
            // The newest message is marked as seen, whoever wrote it.
            seenMessageId = messages.get(messages.size() - 1).getObjectId();
            preferences(activity).edit().putString(KEY_SEEN_MESSAGE_ID, seenMessageId).apply();
        }
    }

    private void checkNewMessage() {
        List<Message> messages = caseMessages;
        if (messages == null || messages.size() == 0) {
            return;
        }
        Message last = messages.get(messages.size() - 1);
        // Only a staff message that is last in the case counts, so a later message from the user
        // hides the reply.
        if (STAFF_UUID.equals(last.getAuthor().getUuid()) && !last.getObjectId().equals(seenMessageId)) {
            newMessageArrived = true;
            // Observers run synchronously on the thread that ran the submitted task and receive
            // null as the object.
            NotificationCenter.getInstance().postNotification("NewMessageArrived", null);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject request(String method, String path, JSONObject body) {
        // A null response from send is treated like an unparseable body. Both give null, which
        // every caller reads as failure.
        HttpRequest request = new HttpRequest(URL + path, new HttpExceptionLogger());
        request.setMethod(method);
        if (body != null) {
            request.setBody(body.toString(), "application/json");
        }
        HttpResponse response = request.send();
        if (response == null) {
            return null;
        }
        try {
            // The body is decoded as UTF-8 and must be a JSON object. A JSON array or any other
            // text fails to parse and is logged.
            return new JSONObject(new String(response.getData(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogWriter.logException(e);
            return null;
        }
    }
}

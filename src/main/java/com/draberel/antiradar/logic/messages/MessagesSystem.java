/*
 * Talks to server cloud functions for a user/support chat. Every call sends the account UUID and
 * an API version. loadMessagesStatus is throttled and stores an unread count plus an unlock flag,
 * which needsToDisplayNewMessages combines. loadDevelopersMessages chains a status load into a
 * delayed notification. Message lists and sends go straight to the server and hand the results to
 * caller completions.
 */
package com.draberel.antiradar.logic.messages;

import android.os.Handler;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesSystem {


    //region Public
    public void loadDevelopersMessages() {
        // Waits 2000 ms after the status callback before checking, and only then posts the
        // notification if there are unread messages and chat is unlocked.
        loadMessagesStatus(e -> new Handler().postDelayed(() -> {
            if (needsToDisplayNewMessages()) {
                NotificationCenter.getInstance().postNotification("NewDevelopersMessageArrived", null);
            }
        }, 2000));
    }

    public interface MessagesDefaultCompletion {
        void onFinish(Exception e);
    }

    public void loadMessagesStatus(MessagesDefaultCompletion completion) {
        synchronized (this) {
            // Skips the request if one started within the last 300000 ms (five minutes). In that
            // case the method returns without ever calling completion, so callers must not wait on
            // it.
            if (lastStatusRequestDate != null && ((new Date()).getTime() - lastStatusRequestDate.getTime() <= 5 * 60 * 1000))
                return;

            // The timestamp is set before the request finishes, so a failed request still blocks
            // retries for the full five minutes.
            lastStatusRequestDate = new Date();

            ParseCloud.callFunctionInBackground("chat_status", defaultParams(), (FunctionCallback<Map<String, Object>>) (result, e) -> {
                if (result != null) {
                    newMessagesCount = (Integer) result.get("count");
                    boolean opened = (Boolean) result.get("opened");
                    // Nothing in this class sets canBeDisplayed back to false, so once the server
                    // reports the chat opened, messages stay unlocked for the life of this
                    // instance.
                    if (opened) {
                        canBeDisplayed = true;
                    }
                }
                // Runs whether or not the call succeeded, and e carries any error.
                completion.onFinish(e);
            });
        }
    }

    public interface MessagesLoadCompletion {
        void onFinish(List<Message> messages, Exception e);
    }

    public void loadMessages(MessagesLoadCompletion completion) {
        ParseCloud.callFunctionInBackground("retrieve_messages", defaultParams(), (FunctionCallback<List<ParseObject>>) (messageObjects, e) -> {
            // messages stays null when the server returned nothing, so completion receives null
            // rather than an empty list.
            List<Message> messages = null;
            if (messageObjects != null) {
                messages = new ArrayList<>();
                for (ParseObject messageObject : messageObjects) {
                    messages.add(MessageBuilder.fromParseObject(messageObject));
                }
            }
            completion.onFinish(messages, e);
        });
    }

    public void sendMessage(Message message, MessagesDefaultCompletion completion) {
        Map<String, String> params = defaultParams();
        // Each call builds a fresh map from defaultParams, so adding the text here does not leak
        // into other requests.
        params.put(keyText, message.getText());
        ParseCloud.callFunctionInBackground("send_user_answer", params, (FunctionCallback<Object>) (result, e) -> completion.onFinish(e));
    }

    /**
     * Both conditions are needed. For example, a count of 3 with chat still locked returns false.
     */
    public boolean needsToDisplayNewMessages() {
        return newMessagesCount > 0 && messagesUnlocked();
    }

    public void resetNewMessages() {
        newMessagesCount = 0;
    }

    public boolean messagesUnlocked() {
        return canBeDisplayed;
    }
    //endregion

    //region Private
    private static Map<String, String> defaultParams() {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", Account.getInstance().getUUID());
        params.put("api_version", "8");
        return params;
    }

    static final String keyIsSupportMessage = "isSupportMessage";
    static final String keyAdministrationUuid = "administration";
    static final String keyText = "text";

    private int newMessagesCount = 0;
    private boolean canBeDisplayed = false;
    private Date lastStatusRequestDate;
    //endregion
}

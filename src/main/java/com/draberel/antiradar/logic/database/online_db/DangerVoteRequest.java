/*
 * Sends an up or down vote on one danger to the Parse cloud function "vote" and reports to an
 * optional handler. An invalid danger id, or a session flagged to make no further requests, ends
 * the call early with no network request. Otherwise the Parse error is passed to the handler, and
 * it is null on success.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.Date;
import java.util.HashMap;

public class DangerVoteRequest {

    public enum VoteType {Down, Up}

    public interface OnlineDatabaseVoteRequestHandler {
        void onlineDatabaseVoteRequestHandlerCompletion(Object object);
    }

    public static void voteRequestForDanger(String dangerId, Date date, final VoteType voteType,
            boolean recordOnly, final OnlineDatabaseVoteRequestHandler handler)
    {
        // The handler gets null for an invalid id, the same value it gets after a successful vote.
        if (!Danger.isValidDangerObjectIdentifier(dangerId)) {
            if (handler != null) {
                handler.onlineDatabaseVoteRequestHandlerCompletion(null);
            }
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("dangerid", dangerId);
        // Down is sent as 0 and Up as 1; the date goes as epoch milliseconds.
        params.put("vote", voteType == VoteType.Down ? 0 : 1);
        params.put("vote_date", date.getTime());
        params.put("recordOnly", recordOnly);
        params.put("uuid", Account.getInstance().getUUID());
        params.put("api_version", Config.PARSE_API_VERSION);

        // When the session flag is set, the handler gets a ParseException with code 0 and the text
        // NotRequestAgainOnThisSession, and the prepared params go unused.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onlineDatabaseVoteRequestHandlerCompletion(new ParseException(0,
                        "NotRequestAgainOnThisSession"));
            }
            return;
        }

        ParseCloud.callFunctionInBackground("vote", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // Each reply's error, null or not, goes to AntiRadarSystem before the handler sees
                // it.
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                if (handler != null) {
                    handler.onlineDatabaseVoteRequestHandlerCompletion(e);
                }
            }
        });

    }
}

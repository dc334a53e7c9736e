/*
 * Implements the speed-limit client on the Parse backend and keys every call on Account's current
 * UUID. Saving calls the cloud function "save_user_danger_speed_limit" with uuid, dangerId, date
 * and value. Loading queries "UserDangerSpeedLimitCorrection" for rows with that uuid. Both first
 * check the session-wide block in AntiRadarSystem. After a server reply, each passes the error to
 * that system so it can decide whether to block further requests for the rest of the session.
 */
package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDangerSpeedLimitDefaultClient implements AccountDangerSpeedLimitClient{

    public void saveRecord(
            AccountDangerSpeedLimitRecord record,
            final String dangerId,
            final SaveHandler handler
    ) {
        // Read at call time, so if nobody is signed in at that moment the record is saved under
        // the device id.
        final String uuid = Account.getInstance().getUUID();

        HashMap params = new HashMap();
        params.put("uuid", uuid);
        params.put("dangerId", dangerId);
        params.put("actualDate", record.getActualDate());
        params.put("value", record.getValue());

        // Skipped calls report back through the handler with a code 0 error, so the caller's
        // saving slot is freed.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(null, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        ParseCloud.callFunctionInBackground("save_user_danger_speed_limit", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);
                if (handler != null) {
                    // The cast expects the cloud function to return an Integer or null; any other
                    // type throws ClassCastException inside this callback.
                    handler.onHandle((Integer)result, e);
                }
            }
        }) ;
    }

    public void getValuesWithHandler(
            final GetValuesHandler handler
    ) {
        ParseQuery query = ParseQuery.getQuery("UserDangerSpeedLimitCorrection");
        // At most 1000 rows come back, and any rows beyond that are not included in the map.
        query.setLimit(1000);
        query.whereEqualTo("uuid", Account.getInstance().getUUID());

        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                // Like saveRecord, a blocked session still reports back through the handler with
                // a code 0 error.
                handler.onHandle(null, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);

                // Success is judged only by a non-null list: the handler then gets the map with a
                // null error, and otherwise gets null with the exception.
                if (objects != null) {
                    Map<String, Integer> valueDicrionary = new HashMap<String, Integer>();
                    for (ParseObject object: objects) {
                        // Rows that share a dangerId overwrite one another, so the last one
                        // returned wins; a missing value reads as 0.
                        valueDicrionary.put(object.getString("dangerId"), object.getInt("value"));
                    }
                    if (handler != null) {
                        handler.onHandle(valueDicrionary, null);
                    }
                }
                else {
                    if (handler != null) {
                        handler.onHandle(null, e);
                    }
                }

            }
        });
    }
}

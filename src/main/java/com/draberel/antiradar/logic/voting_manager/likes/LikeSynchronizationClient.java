/*
 * Implements the like operations of SynchronizationClient against the Parse backend, keyed by the
 * account UUID and the danger identifier. updateObject and removeObjectForIdentifier call the
 * "update_like" and "remove_like" cloud functions, while loadObjectsWithHandler queries LikeRecord
 * objects of this UUID and returns a map from danger id to its Boolean value. Each operation first
 * checks the session flag from AntiRadarSystem and, when it is set, reports failure to the handler
 * without a network call. Each completion passes its error to checkNotRequestAgainOnCurrentSession
 * so that flag can be updated; every handler may be null.
 */
package com.draberel.antiradar.logic.voting_manager.likes;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.synchronization.SynchronizationClient;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class LikeSynchronizationClient implements SynchronizationClient {
    @Override
    public void updateObject(Serializable value,
                             String identifier,
                             SynchronizationHandler handler) {
        String uuid = Account.getInstance().getUUID();
        // The value must be a Boolean, since the cast throws for any other Serializable.
        Boolean liked = (Boolean)value;

        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dangerId", identifier);
        params.put("value", liked);

        // Short-circuits with a ParseException of code 0, reporting failure without calling the
        // cloud function.
        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(false, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        ParseCloud.callFunctionInBackground("update_like", params, new FunctionCallback<Object>() {
            public void done(Object success, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);

                if (handler != null) {
                    // Success means only that no ParseException arrived; the function's return
                    // value is ignored.
                    handler.onHandle(e == null, e);
                }
            }
        });
    }

    @Override
    public void removeObjectForIdentifier(String identifier, SynchronizationHandler handler) {
        String uuid = Account.getInstance().getUUID();

        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dangerId", identifier);

        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(false, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        ParseCloud.callFunctionInBackground("remove_like", params, new FunctionCallback<Object>() {
            public void done(Object success, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);

                if (handler != null) {
                    handler.onHandle(e == null, e);
                }
            }
        });
    }

    @Override
    public void loadObjectsWithHandler(SynchronizationLoadHandler handler) {
        ParseQuery query = ParseQuery.getQuery("LikeRecord");
        // At most 1000 like records are loaded per query.
        query.setLimit(1000);
        query.whereEqualTo("uuid", Account.getInstance().getUUID());

        if (AntiRadarSystem.getInstance().isNotRequestAgainOnThisSession()) {
            if (handler != null) {
                handler.onHandle(null, new ParseException(0, "NotRequestAgainOnThisSession"));
            }
            return;
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                AntiRadarSystem.getInstance().checkNotRequestAgainOnCurrentSession(e);

                // When the same dangerId appears twice, the later record's value wins in the map.
                if (list != null) {
                    HashMap<String, Serializable> likes = new HashMap<>();
                    for (ParseObject object : list) {
                        likes.put(object.getString("dangerId"), object.getBoolean("value"));
                    }
                    if (handler != null) {
                        handler.onHandle(likes, null);
                    }
                }
                else {
                    if (handler != null) {
                        // With no list the handler gets a null map together with the error.
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }
}

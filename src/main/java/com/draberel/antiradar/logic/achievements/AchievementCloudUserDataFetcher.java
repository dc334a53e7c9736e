/*
 * Calls two Parse Cloud functions for the signed-in account, identified by its UUID. One returns
 * the account's achievement progress as a ParseObject, and the other returns a leaderboard as a
 * map, either worldwide or for the user's region. Results arrive on the Parse background callback
 * and are passed to the handler, which may be null.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.account.user.Account;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

public class AchievementCloudUserDataFetcher {
    interface CloudAchievementProgressHandler {
        void onHandle(ParseObject progress, Object e);
    }

    interface CloudAchievementRatingHandler {
        void onHandle(Map<String, Object> rating, Object e);
    }

    public AchievementCloudUserDataFetcher() {}

    public void fetchProgressWithHandler(CloudAchievementProgressHandler handler) {
        String uuid = Account.getInstance().getUUID();
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        ParseCloud.callFunctionInBackground("request_achievement_progress", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if(handler != null) {
                    // A non-null result is cast and passed with no error; otherwise the Parse
                    // exception is passed instead.
                    if (result != null) {
                        handler.onHandle((ParseObject) result, null);
                    } else {
                        handler.onHandle(null, e);
                    }
                }
            }
        });
    }

    public void fetchWorldRatingWithHandler(CloudAchievementRatingHandler handler) {
        // Region code 0 leaves the region parameter out of the request.
        fetchRatingWithRegionCode(0, handler);
    }

    public void fetchRegionRatingWithHandler(CloudAchievementRatingHandler handler) {
        Number regionCode = Account.getInstance().getUser().getRegionCode();
        if(regionCode != null) {
            fetchRatingWithRegionCode(regionCode.intValue(), handler);
        } else if (handler != null) {
            handler.onHandle(null, null);
        }
    }

    private void fetchRatingWithRegionCode(int regionCode, CloudAchievementRatingHandler handler) {
        String uuid = Account.getInstance().getUUID();

        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        if(regionCode != 0) {
            params.put("region", regionCode);
        }
        ParseCloud.callFunctionInBackground("leaderboard_request", params, (FunctionCallback<Object>) (result, e) -> {
            if(handler != null) {
                if (result != null) {
                    // Unchecked cast: a result of another type fails here with ClassCastException
                    // inside the callback.
                    handler.onHandle((Map<String, Object>) result, null);
                } else {
                    handler.onHandle(null, e);
                }
            }
        });
    }
}

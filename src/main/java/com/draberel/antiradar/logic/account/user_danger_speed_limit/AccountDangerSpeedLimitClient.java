/*
 * Defines how a user's per-danger speed-limit values are fetched and how one record is saved. Both
 * operations report asynchronously through a handler that receives a result and an error object.
 */
package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import java.util.Map;

public interface AccountDangerSpeedLimitClient {

    public interface SaveHandler {
        void onHandle(Integer result, Object error);
    }

    public interface GetValuesHandler {
        void onHandle(
                Map<String, Integer> valuesDictionary,
                Object error
        );
    }

    void getValuesWithHandler(GetValuesHandler handler);

    void saveRecord(
            AccountDangerSpeedLimitRecord record,
            String dangerId,
            SaveHandler handler
    );
}

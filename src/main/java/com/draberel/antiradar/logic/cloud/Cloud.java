/*
 * Runs the Parse cloud function check_trial in the background with the given parameters and passes
 * its result map or error to the completion.
 */
package com.draberel.antiradar.logic.cloud;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import java.util.Map;

public class Cloud {
    
    public interface CloudCompletion {
        void onFinish(Map<String, Object> data,  Exception e);
    }
    
    public static void checkTrial(Map<String, Object> params, CloudCompletion completion) {
        // The method reference adapts the completion to Parse's FunctionCallback, whose result and
        // exception go straight to onFinish.
        ParseCloud.callFunctionInBackground("check_trial", params, (FunctionCallback<Map>) completion::onFinish);
    }
}

/*
 * Routes exceptions that HttpRequest reports through its handler interface into
 * LogWriter.logException, so HTTP failures are logged like other exceptions.
 */
package com.draberel.antiradar.logic.common;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.antiradar.logic.common.log.LogWriter;

public class HttpExceptionLogger implements HttpRequest.HttpExceptionHandler {
    @Override
    public void log(Exception e) {
        LogWriter.logException(e);
    }
}

/*
 * Callback that receives the ParseException from a Parse operation.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.parse.ParseException;

public interface ParseActionHandler
{
    void onParseAction(ParseException e);
}

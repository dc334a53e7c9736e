/*
 * Fetches dangers around a point from the "dangers_request" cloud function in pages of
 * PORTION_SIZE and collects them into one list. perform starts at skip 0, and requestPortion calls
 * itself with a larger skip while each page comes back full. It then reports through
 * OnRequestPortion, which perform turns into either the list or null for the caller's handler.
 * Each non-empty page resets the request interval and session flag on AntiRadarSystem; any other
 * answer is passed to its server-busy and session-token checks.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnlineDatabaseQuery
{
    public interface OnOnlineDatabaseQueryHandler
    {
        void onOnlineDatabaseQueryResult(List<Danger> dangers);
    }

    private interface OnRequestPortion
    {
        void completion(ParseException error);
    }

    // region Fields
    private String exceptUUID;

    private static final int PORTION_SIZE = 1000;

    /**
     * Parameters shared by every page. Each requestPortion copies them before adding paging
     * fields, so this map is not altered after the constructor.
     */
    private final HashMap<String, Object> defaultParams = new HashMap<>();
    // endregion

    public OnlineDatabaseQuery(Coord coord, double radius)
    {
        defaultParams.put("lat", coord.getLatitude());
        defaultParams.put("lon", coord.getLongitude());
        // The radius is divided by 1000 before sending, so 5000 is sent as 5.0.
        defaultParams.put("radius", radius / 1000);

        defaultParams.put("uuid", Account.getInstance().getUUID());
    }

    public String getExceptUUID()
    {
        return exceptUUID;
    }

    public void setExceptUUID(String exceptUUID)
    {
        this.exceptUUID = exceptUUID;
    }

    /**
     * With a null handler nothing is requested. Failure is reported as null, so the caller can
     * tell it apart from an empty list.
     */
    public void perform(final OnOnlineDatabaseQueryHandler handler)
    {
        if (handler != null)
        {
            final ArrayList<Danger> dangers = new ArrayList<>();
            requestPortion(0, dangers, new OnRequestPortion()
            {
                @Override
                public void completion(ParseException error)
                {
                    if (error == null)
                    {
                        handler.onOnlineDatabaseQueryResult(dangers);
                    }
                    else
                    {
                        handler.onOnlineDatabaseQueryResult(null);
                    }
                }
            });
        }
    }

    private void requestPortion(final int skip, final ArrayList<Danger> dangers, final OnRequestPortion onRequestPortion)
    {
        HashMap<String, Object> params = new HashMap<>(defaultParams);
        params.put("skip", skip);
        params.put("count", PORTION_SIZE);
        params.put("api_version", Config.PARSE_API_VERSION);
        // The shared counter is incremented once for every page requested.
        LogWriter.log("danger_request count: " + AntiRadarSystem.getInstance().dangerRequestCounter++);

        // exceptUUID is sent only when it is non-empty.
        if (exceptUUID != null && exceptUUID.length() > 0)
        {
            params.put("exceptUUID", exceptUUID);
        }

        LogWriter.log("Parse: dangers_request start");
        ParseCloud.callFunctionInBackground("dangers_request", params, new FunctionCallback<List<ParseObject>>()
        {
           @Override
           public void done(List<ParseObject> result, ParseException e)
           {
               // For example, 2350 matches give pages at skip 0, 1000 and 2000 with 1000, 1000 and
               // 350 objects, and the 350-object page ends the chain. With exactly 2000 matches
               // the third page is empty. It takes the else branch with a null error, so the
               // dangers collected so far are still delivered as a success.
               if (e == null && result.size() > 0)
               {
                   // the server answered without an error
                   AntiRadarSystem.getInstance().setDefaultRequestSendInterval();
                   AntiRadarSystem.getInstance().setNotRequestAgainOnThisSession(false);

                   for (ParseObject dangerObject : result)
                   {
                       Danger danger = Danger.dangerFromParseObject(dangerObject);
                       if (danger != null)
                       {
                           dangers.add(danger);
                       }
                   }

                   // Compares the raw page size, not the number parsed, so objects that
                   // dangerFromParseObject rejects do not end paging early.
                   if (result.size() == PORTION_SIZE)
                   {
                       requestPortion(skip + PORTION_SIZE, dangers, onRequestPortion);
                   }
                   else
                   {
                       LogWriter.log("Parse: dangers_request end");
                       onRequestPortion.completion(null);
                   }
               }
               else
               {
                   if (e != null)
                   {
                       LogWriter.log("Parse: dangers_request error: " + e.getMessage() + " " + e.getCause());
                   }

                   AntiRadarSystem.getInstance().checkIsServerBusy(e);
                   AntiRadarSystem.getInstance().checkInvalidSessionToken(e);

                   onRequestPortion.completion(e);
               }
           }
        });
    }
}

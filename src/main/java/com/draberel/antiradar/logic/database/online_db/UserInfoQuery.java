/*
 * Looks up, in the background, the UserInfo object whose uuid field matches, and keeps it for
 * later reads. It keeps the result only when exactly one object matches. No match, several matches
 * or an error all leave userObject null, which isLoaded reports as not loaded.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class UserInfoQuery
{
    public interface Handler
    {
        void onCompletion(ParseObject parseObject, ParseException e);
    }

    private ParseQuery<ParseObject> query;
    private ParseObject userObject;

    public UserInfoQuery(String uuid)
    {
        createQuery(uuid);
    }

    public void load(final Handler handler)
    {
        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> list, ParseException e)
            {
                // When there is no error but zero or several matches, the handler gets a null
                // object together with a null error.
                if (e == null && list.size() == 1)
                {
                    UserInfoQuery.this.userObject = list.get(0);
                }
                else
                {
                    UserInfoQuery.this.userObject = null;
                }

                if (handler != null)
                {
                    handler.onCompletion(UserInfoQuery.this.userObject, e);
                }
            }
        });
    }

    public void cancel()
    {
        // Uses the same query built in the constructor, so this cancels whatever load is running
        // on it.
        query.cancel();
    }

    public boolean isLoaded()
    {
        return this.userObject != null;
    }

    public ParseObject getUserObject()
    {
        return this.userObject;
    }

    private void createQuery(String uuid)
    {
        query = ParseQuery.getQuery("UserInfo");
        query.whereEqualTo("uuid", uuid);
    }
}

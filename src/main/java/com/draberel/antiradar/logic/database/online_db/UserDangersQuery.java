/*
 * Loads every danger created by the current account, newest first, leaving out those marked
 * deleted, through a DangersQuery. load reloads the first portion, then loadNextPortion keeps
 * requesting portions until isAllLoaded, and any error stops the chain. Either way
 * sendLoadDidEndEvent clears loading and reports success or failure to the stored completion.
 * While loading, getDangersCount answers 0 instead of querying.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.danger.Danger;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class UserDangersQuery
{
    private final DangersQuery userDangersQuery = new DangersQuery();
    private boolean loading;
    private OnCompletion completion;

    public UserDangersQuery()
    {
        userDangersQuery.setQueryModificationHandler(new DangersQuery.QueryModificationHandler()
        {
           @Override
           public void modifyQuery(ParseQuery<ParseObject> query)
           {
               // The account UUID is read when this handler runs, not when the object is built.
               query.whereEqualTo("uuid", Account.getInstance().getUUID());
               query.whereNotEqualTo("deleted", true);
               query.orderByDescending("createdAt");
           }
        });
    }

    public boolean isLoading()
    {
        return loading;
    }

    public List<Danger> getDangers()
    {
        return userDangersQuery.getObjects();
    }

    public void load(final OnCompletion completion)
    {
        // Only the latest completion is kept, so if load is called again before a chain ends, both
        // chains report to this one.
        this.completion = completion;
        loading = true;

        userDangersQuery.reload(new DangersQuery.PortionLoadedHandler()
        {
           @Override
           public void onDangersQueryPortionLoaded(DangersQuery query, boolean didErrorOccurred)
           {
               if (didErrorOccurred)
               {
                   sendLoadDidEndEvent(false);
               }
               else
               {
                   loadNextPortion();
               }
           }
        });
    }

    public void getDangersCount(DangersQuery.CountHandler handler)
    {
        if (loading)
        {
            if (handler != null)
            {
                // Answers 0 during a load without asking the server.
                handler.onCountReceive(0);
            }
        }
        else
        {
            userDangersQuery.getDangersCount(handler);
        }
    }

    /**
     * Calls itself again through each portion callback until isAllLoaded is true or a portion
     * fails.
     */
    private void loadNextPortion()
    {
        if (userDangersQuery.isAllLoaded())
        {
            sendLoadDidEndEvent(true);
        }
        else
        {
            userDangersQuery.loadNextPortion(new DangersQuery.PortionLoadedHandler()
            {
                @Override
                public void onDangersQueryPortionLoaded(DangersQuery query, boolean didErrorOccurred)
                {
                    if (didErrorOccurred)
                    {
                        sendLoadDidEndEvent(false);
                    }
                    else
                    {
                        loadNextPortion();
                    }
                }
            });
        }
    }

    private void sendLoadDidEndEvent(boolean success)
    {
        loading = false;

        if (completion != null)
        {
            completion.onCompletion(success);
        }
    }
}

/*
 * Fetches all dangers whose object ids are in a given list, newest first and skipping those marked
 * deleted, by driving a DangersQuery page after page. load restarts from the first page. Each
 * successful page triggers the next, and the first error or the end calls the stored completion
 * with false or true.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.danger.Danger;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class DangersQueryWithIdList {

    private final DangersQuery dangersQuery;
    private boolean loading;

    private OnCompletion completion;

    /**
     * The handler captures the id list and reads it each time a query is built, so later changes
     * to that list affect pages not yet requested.
     */
    public DangersQueryWithIdList(final List<String> idList) {
        dangersQuery = new DangersQuery();
        dangersQuery.setQueryModificationHandler(new DangersQuery.QueryModificationHandler() {
            @Override
            public void modifyQuery(final ParseQuery<ParseObject> query) {
                query.whereContainedIn("objectId", idList);
                query.whereNotEqualTo("deleted", true);
                query.orderByDescending("createdAt");
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public List<Danger> getDangers() {
        return dangersQuery.getObjects();
    }

    /**
     * Stores the completion for the whole chain; calling load again replaces it and restarts from
     * offset 0.
     */
    public void load(final OnCompletion completion) {
        this.completion = completion;
        loading = true;
        dangersQuery.reload(new DangersQuery.PortionLoadedHandler() {
            @Override
            public void onDangersQueryPortionLoaded(DangersQuery query, boolean error) {
                if (error) {
                    sendLoadDidEndEvent(false);
                } else {
                    loadNextPortion();
                }
            }
        });
    }

    private void loadNextPortion() {
        // Checked before each request. With 150 matching ids and the default page of 200, the
        // first page is short, so completion(true) follows with no further request.
        if (dangersQuery.isAllLoaded()) {
            sendLoadDidEndEvent(true);
        } else {
            dangersQuery.loadNextPortion(new DangersQuery.PortionLoadedHandler() {
                @Override
                public void onDangersQueryPortionLoaded(DangersQuery query, boolean error) {
                    if (error) {
                        sendLoadDidEndEvent(false);
                    } else {
                        loadNextPortion();
                    }
                }
            });
        }
    }

    /**
     * loading is cleared before the completion runs, so the completion already sees isLoading as
     * false.
     */
    private void sendLoadDidEndEvent(final boolean result) {
        loading = false;
        if (completion != null) {
            completion.onCompletion(result);
        }
    }
}

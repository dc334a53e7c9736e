/*
 * Loads records of a Parse class as Danger objects, page by page. Each loadNextPortion fetches up
 * to portionSize rows, skips the first offset rows, converts them and appends them to one growing
 * list. A page shorter than portionSize marks the end, after which further calls do nothing. A
 * QueryModificationHandler can add filters and ordering to every query built. currentQuery tracks
 * the one live request, so cancelLoading or a newer query causes older replies to be ignored.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class DangersQuery {

    public interface QueryModificationHandler {
        void modifyQuery(ParseQuery<ParseObject> query);
    }

    public interface PortionLoadedHandler {
        void onDangersQueryPortionLoaded(DangersQuery query, boolean error);
    }

    private final String className;

    private QueryModificationHandler queryModificationHandler;

    /**
     * Both the page limit and the end-of-data threshold, 200 by default.
     */
    private int portionSize;

    private boolean allLoaded;
    /**
     * Count of dangers already appended, used as the skip of the next page.
     */
    private int offset;

    private final ArrayList<Danger> dangerObjects;
    private ParseQuery<ParseObject> currentQuery;

    private boolean loading;

    public DangersQuery() {
        this("Danger");
    }

    public DangersQuery(final String className) {
        this.className = className;
        this.offset = 0;
        this.portionSize = 200;
        this.dangerObjects = new ArrayList<>();
    }

    public int getPortionSize() {
        return portionSize;
    }

    public void setPortionSize(final int portionSize) {
        this.portionSize = portionSize;
    }

    public boolean isAllLoaded() {
        return allLoaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the internal list itself, so it grows as pages arrive and is emptied by clear.
     */
    public List<Danger> getObjects() {
        return dangerObjects;
    }

    public QueryModificationHandler getQueryModificationHandler() {
        return queryModificationHandler;
    }

    public void setQueryModificationHandler(QueryModificationHandler queryModificationHandler) {
        this.queryModificationHandler = queryModificationHandler;
    }

    /**
     * Cancels first, which sets currentQuery to null, so a reply still in flight fails the
     * identity check and cannot append to the emptied list.
     */
    public synchronized void clear() {
        cancelLoading();
        offset = 0;
        allLoaded = false;
        dangerObjects.clear();
    }

    /**
     * Restarts from offset 0 with an empty list.
     */
    public void reload(final PortionLoadedHandler handler) {
        clear();
        loadNextPortion(handler);
    }

    public synchronized void loadNextPortion(final PortionLoadedHandler handler) {
        // A call made while a page is in flight, or after the end was reached, returns without
        // ever calling the handler.
        if (loading || allLoaded) {
            return;
        }
        loading = true;
        // createQuery locks this again, which the reentrant monitor allows.
        final ParseQuery<ParseObject> query = createQuery();
        currentQuery = query;
        currentQuery.setLimit(portionSize);
        currentQuery.setSkip(offset);
        try {
            currentQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> objects, final ParseException e) {
                    // The reply of a query cancelled since is dropped, as Parse drops it when the
                    // cancel comes before the request is sent.
                    if (query != currentQuery) {
                        return;
                    }
                    loading = false;
                    if (e == null) {
                        final List<Danger> dangers = convert(objects);

                        // With portionSize 200, pages of 200, 200 and 57 give offset 457 and set
                        // allLoaded on the third. If the total is exactly 400, a third request
                        // returns 0 rows and only then ends loading.
                        if (dangers.size() < portionSize) {
                            allLoaded = true;
                        }

                        offset += dangers.size();
                        dangerObjects.addAll(dangers);
                    }

                    if (handler != null) {
                        // Called on success and on failure; a failed page leaves offset and
                        // allLoaded unchanged, so the next call asks for the same page again.
                        handler.onDangersQueryPortionLoaded(DangersQuery.this, (e != null));
                    }
                }
            });
        } catch (final Exception e) {
            // An exception while starting the request is logged and reported to the handler as a
            // failed page.
            LogWriter.logException(e);
            if (handler != null) {
                handler.onDangersQueryPortionLoaded(this, true);
            }
        }
    }

    //*******************  count  ***************************************

    public interface CountHandler {
        void onCountReceive(int count);
    }

    /**
     * Cancels any page load and makes the count query current, so a page reply arriving later is
     * ignored. The modification handler's filters apply to the count too.
     */
    public void getDangersCount(final CountHandler handler) {
        cancelLoading();
        final ParseQuery<ParseObject> query = currentQuery = createQuery();

        try {
            query.countInBackground(new CountCallback() {
                @Override
                public void done(final int count, final ParseException e) {
                    if (handler != null) {
                        handler.onCountReceive(count);
                    }
                }
            });
        } catch (final Exception e) {
            LogWriter.logException(e);
            if (handler != null) {
                handler.onCountReceive(0);
            }
        }
    }

    /**
     * Clears loading so a following loadNextPortion can start, but keeps offset and the list,
     * unlike clear.
     */
    public synchronized void cancelLoading() {
        if (currentQuery != null) {
            currentQuery.cancel();
        }
        currentQuery = null;
        loading = false;
    }

    /**
     * Every page and count query is built here, so the modification handler shapes all of them.
     */
    private synchronized ParseQuery<ParseObject> createQuery() {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(className);

        if (queryModificationHandler != null) {
            queryModificationHandler.modifyQuery(query);
        }

        return query;
    }

    /**
     * Keeps the input order, one Danger per ParseObject.
     */
    private List<Danger> convert(final List<ParseObject> objects) {
        final ArrayList<Danger> dangers = new ArrayList<>();
        for (ParseObject object : objects) {
            final Danger danger = Danger.dangerFromParseObject(object);
            dangers.add(danger);
        }
        return dangers;
    }
}

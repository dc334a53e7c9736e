/*
 * Loads dangers from a paged Parse query and indexes them in a spatial tree for proximity lookups.
 * load starts the query, and each good portion triggers loadNext until the query reports
 * everything loaded. Any failed portion ends the chain early. Either way the tree is rebuilt from
 * the query's objects, and the stored completion is told whether loading finished.
 */
package com.draberel.antiradar.logic.database;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.online_db.DangersQuery;
import com.draberel.antiradar.logic.database.tree.DangersTree;
import com.draberel.antiradar.logic.database.tree.Tree;
import com.draberel.antiradar.logic.location.core.Coord;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class DangersQueryDatabase {

    private final Tree<Danger> tree = DangersTree.dangersTree();
    private final DangersQuery query;
    /**
     * Kept from the latest load call so the chained handlers can report to it; a new load replaces
     * it.
     */
    private OnCompletion completion;

    public DangersQueryDatabase() {
        query = new DangersQuery();
    }

    public void setQueryModificationHandler(DangersQuery.QueryModificationHandler handler) {
        query.setQueryModificationHandler(handler);
    }

    /**
     * Replaces any earlier modification handler: it limits results to the given dangers' objectIds,
     * excludes deleted rows and returns the newest first.
     */
    public void setDangersIdListFilter(List<Danger> dangers) {
        // The id list is built here and captured by the handler, so later changes to dangers don't
        // alter the filter.
        List<String> idList = new ArrayList<>();
        for (Danger danger : dangers) {
            idList.add(danger.getObjectIdentifier());
        }
        setQueryModificationHandler(new DangersQuery.QueryModificationHandler() {
            @Override
            public void modifyQuery(ParseQuery<ParseObject> query) {
                query.whereContainedIn("objectId", idList);
                query.whereNotEqualTo("deleted", true);
                query.orderByDescending("createdAt");
            }
        });
    }

    public void load(OnCompletion completion) {
        this.completion = completion;
        query.reload(new DangersQuery.PortionLoadedHandler() {
            @Override
            public void onDangersQueryPortionLoaded(DangersQuery query, boolean error) {
                // A failed portion ends the load as incomplete; a good one asks for the next one,
                // until everything is loaded.
                if (error) {
                    sendOnCompletionEvent(false);
                } else {
                    loadNext();
                }
            }
        });
    }

    public List<Danger> getDangers(Coord coord, double distance) {
        // Reads only the tree, so results reflect the last finished or failed load, not portions
        // still arriving.
        return tree.itemsNearCoord(coord, distance);
    }

    private void loadNext() {
        // A short portion marks the end, and the load is complete.
        if (query.isAllLoaded()) {
            sendOnCompletionEvent(true);
        } else {
            query.loadNextPortion(new DangersQuery.PortionLoadedHandler() {
                @Override
                public void onDangersQueryPortionLoaded(DangersQuery query, boolean error) {
                    if (error) {
                        sendOnCompletionEvent(false);
                    } else {
                        loadNext();
                    }
                }
            });
        }
    }

    private void sendOnCompletionEvent(boolean completed) {
        // Rebuilt even on failure, from whatever objects the query holds at that point. This
        // happens before the callback, so the completion already sees the new results through
        // getDangers.
        tree.rebuildTree(query.getObjects());
        if (completion != null) {
            completion.onCompletion(completed);
        }
    }

}

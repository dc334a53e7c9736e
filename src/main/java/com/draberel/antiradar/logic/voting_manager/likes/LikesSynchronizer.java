/*
 * Specializes Synchronizer for per-danger like values. defaultLikeSynchronizer wires a
 * LikeSynchronizationClient and a replace conflict solver under the name "Likes.", and setLiked
 * and likeValueForDangerWithIdentifier store and read a Boolean keyed by danger identifier through
 * the inherited setObject and objectForIdentifier.
 */
package com.draberel.antiradar.logic.voting_manager.likes;

import android.content.Context;

import com.draberel.antiradar.logic.synchronization.SynchronizationClient;
import com.draberel.antiradar.logic.synchronization.SynchronizationConflictSolver;
import com.draberel.antiradar.logic.synchronization.SynchronizationReplaceConflictSolver;
import com.draberel.antiradar.logic.synchronization.Synchronizer;

import java.io.Serializable;

public class LikesSynchronizer extends Synchronizer {
    public LikesSynchronizer(Context context,
                             String name,
                             SynchronizationClient synchronizationClient,
                             SynchronizationConflictSolver solver) {
        super(context, name, synchronizationClient, solver);
    }

    public static LikesSynchronizer defaultLikeSynchronizer(Context context) {
        SynchronizationClient client = new LikeSynchronizationClient();
        SynchronizationConflictSolver solver = new SynchronizationReplaceConflictSolver();

        LikesSynchronizer instance = new LikesSynchronizer(context, "Likes.", client, solver);
        return instance;
    }

    public void setLiked(boolean liked, String identifier) {
        setObject(liked, identifier);
    }

    /**
     * The client fills this value from Boolean like records, so callers cast the result to
     * Boolean.
     */
    public Serializable likeValueForDangerWithIdentifier(String identifier) {
        return objectForIdentifier(identifier);
    }
}

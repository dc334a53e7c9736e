/*
 * Resolves every conflict by returning the newer object and discarding the older one.
 */
package com.draberel.antiradar.logic.synchronization;

import java.io.Serializable;

public class SynchronizationReplaceConflictSolver
        implements SynchronizationConflictSolver
{
    @Override
    public Serializable solveConflictForOldObject(Serializable oldObject, Serializable newObject)
    {
        return newObject;
    }
}

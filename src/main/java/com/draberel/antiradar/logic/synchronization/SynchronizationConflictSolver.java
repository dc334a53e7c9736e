/*
 * Merges an older and a newer version of one synchronized object into one result.
 */
package com.draberel.antiradar.logic.synchronization;

import java.io.Serializable;

public interface SynchronizationConflictSolver
{
    Serializable solveConflictForOldObject(Serializable oldObject, Serializable newObject);
}

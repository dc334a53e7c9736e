/*
 * Backend contract used by Synchronizer: load all objects by identifier, update one, or remove
 * one, each answered through a callback. Synchronizer treats a null map as a failed load and acts
 * only on the ok flag.
 */
package com.draberel.antiradar.logic.synchronization;

import java.io.Serializable;
import java.util.Map;

public interface SynchronizationClient
{
    interface SynchronizationHandler
    {
        void onHandle(boolean ok, Object err);
    }

    interface SynchronizationLoadHandler
    {
        void onHandle(Map<String, Serializable> objects, Object err);
    }

    void loadObjectsWithHandler(SynchronizationLoadHandler loadHandler);
    void updateObject(Serializable object, String identifier, SynchronizationHandler handler);
    void removeObjectForIdentifier(String identifier, SynchronizationHandler handler);
}

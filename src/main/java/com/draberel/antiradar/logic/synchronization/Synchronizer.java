/*
 * Mirrors a keyed set of objects with a remote client using three maps. cachedObjects holds the
 * last copy confirmed by the client, transitionalRequests the changes being sent, and
 * pendingRequests local changes not yet sent. setObject and removeObjectWithIdentifier touch only
 * pending, and objectForIdentifier layers pending over transitional over the cache. synchronize
 * loads the remote set into the cache, moves all pending requests to transitional, and sends them
 * one by one through client callbacks; a failure merges what remains back into pending. Every map
 * change is written to an internal storage file on ScheduledExecutor, and loadObjectsAsync
 * restores them.
 */
package com.draberel.antiradar.logic.synchronization;

import android.content.Context;
import android.text.format.DateUtils;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Synchronizer
{
    private final Context context;
    private final SynchronizationClient client;
    private final SynchronizationConflictSolver conflictSolver;
    private final String storageFileNamePrefix;
    private final String cachedStorageFileName;
    private final String transitionalStorageFileName;
    private final String pendingStorageFileName;

    /**
     * Milliseconds that must pass after a completed run before synchronize starts another; one
     * hour by default.
     */
    private long minimumTimeInterval;

    private HashMap<String, Serializable> cachedObjects;
    private HashMap<String, SynchronizationRequest> transitionalRequests;
    private HashMap<String, SynchronizationRequest> pendingRequests;

    /**
     * Set only when a run ends with nothing left to send; failed runs leave it unchanged, so the
     * next synchronize call can retry at once.
     */
    private Date lastSynchronizationDate;
    /**
     * True from the start of a run until its last callback; blocks overlapping runs.
     */
    private boolean synchronizing;

    public Synchronizer(Context context, String storageFileNamePrefix, SynchronizationClient client, SynchronizationConflictSolver conflictSolver)
    {
        super();

        this.context = context;
        this.storageFileNamePrefix = storageFileNamePrefix;
        this.client = client;
        this.conflictSolver = conflictSolver;

        minimumTimeInterval = DateUtils.HOUR_IN_MILLIS;

        cachedObjects = new HashMap<>();
        transitionalRequests = new HashMap<>();
        pendingRequests = new HashMap<>();

        // With a prefix of "Notes" the files are NotesCached.objectstorage,
        // NotesTransitional.requeststorage and NotesPending.requeststorage.
        cachedStorageFileName = storageFileNamePrefix + "Cached.objectstorage";
        transitionalStorageFileName = storageFileNamePrefix + "Transitional.requeststorage";
        pendingStorageFileName = storageFileNamePrefix + "Pending.requeststorage";
    }

    public String getStorageFileNamePrefix()
    {
        return storageFileNamePrefix;
    }

    public SynchronizationClient getClient()
    {
        return client;
    }

    public SynchronizationConflictSolver getConflictSolver()
    {
        return conflictSolver;
    }

    public long getMinimumTimeInterval()
    {
        return minimumTimeInterval;
    }

    public void setMinimumTimeInterval(long minimumTimeInterval)
    {
        this.minimumTimeInterval = minimumTimeInterval;
    }

    /**
     * Returns at once. When the task runs it replaces all three maps, so changes made through
     * setObject or removeObjectWithIdentifier before then are not kept.
     */
    public synchronized void loadObjectsAsync()
    {
        LogWriter.log(getClass().getSimpleName() + " loadObjectsAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                loadObjects();
            }
        });
    }

    private synchronized void loadObjects()
    {
        cachedObjects = readObjectsFromStorageFile(cachedStorageFileName);
        transitionalRequests = readRequestsFromStorageFile(transitionalStorageFileName);
        pendingRequests = readRequestsFromStorageFile(pendingStorageFileName);

        // Requests left in transitional by an interrupted run are folded back into pending, so the
        // next run sends them again.
        cancelLastSynchronization();
    }

    /**
     * If an update is already pending, the solver merges the pending object (older) with the new
     * one. A pending Remove is simply overwritten by the update.
     */
    public synchronized void setObject(Serializable object, final String identifier)
    {
        SynchronizationRequest currentRequest = pendingRequests.get(identifier);
        if(currentRequest != null && currentRequest.getType() != SynchronizationRequest.Type.Remove)
        {
            object = conflictSolver.solveConflictForOldObject(currentRequest.getObject(), object);
            pendingRequests.put(identifier, SynchronizationRequest.updateRequestWithObject(object));
        }
        else
        {
            pendingRequests.put(identifier, SynchronizationRequest.updateRequestWithObject(object));
        }

        writeRequestsAsync(pendingRequests, pendingStorageFileName);
    }

    /**
     * A pending request for an identifier that neither the cache nor transitional holds is just
     * dropped. Otherwise a Remove is queued, replacing any pending update. With no pending
     * request, a Remove is queued even if the cache lacks the identifier.
     */
    public synchronized void removeObjectWithIdentifier(final String identifier)
    {
        SynchronizationRequest pendingRequest = pendingRequests.get(identifier);
        if(pendingRequest != null)
        {
            if(cachedObjects.get(identifier) != null || transitionalRequests.get(identifier) != null)
            {
                pendingRequests.put(identifier, SynchronizationRequest.removeRequest());
            }
            else
            {
                pendingRequests.remove(identifier);
            }
        }
        else
        {
            pendingRequests.put(identifier, SynchronizationRequest.removeRequest());
        }

        writeRequestsAsync(pendingRequests, pendingStorageFileName);
    }

    /**
     * With the replace solver: cache A, transitional Update B and pending Update C give C; without
     * the pending request, B. A transitional Remove followed by pending Update C gives C, because
     * the cache copy is ignored. Any pending Remove gives null.
     */
    public synchronized Serializable objectForIdentifier(String identifier)
    {
        Serializable cachedObject = cachedObjects.get(identifier);
        SynchronizationRequest transitionalRequest = transitionalRequests.get(identifier);
        SynchronizationRequest pendingRequest = pendingRequests.get(identifier);
        Serializable result = null;

        if(transitionalRequest != null)
        {
            if(transitionalRequest.getType() == SynchronizationRequest.Type.Remove)
            {
                cachedObject = null;
                result = null;
            }
            else
            {
                // Only the local variable is merged; the cache map itself is not changed.
                cachedObject = (cachedObject != null) ? conflictSolver.solveConflictForOldObject(cachedObject, transitionalRequest.getObject()) : transitionalRequest.getObject();
                result = cachedObject;
            }
        }
        else
        {
            result = cachedObject;
        }

        if(pendingRequest != null)
        {
            if(pendingRequest.getType() == SynchronizationRequest.Type.Remove)
            {
                result = null;
            }
            else
            {
                result = (cachedObject != null) ? conflictSolver.solveConflictForOldObject(cachedObject, pendingRequest.getObject()) : pendingRequest.getObject();
            }
        }

        return result;
    }

    /**
     * Returns quietly when offline, when a run is in progress, or when less than
     * minimumTimeInterval has passed since the last completed run.
     */
    public synchronized void synchronize()
    {
        if(!AntiRadarSystem.getInstance().isOnline())
            return;

        if(synchronizing || !shouldSynchronizeNow())
            return;

        synchronizing = true;

        client.loadObjectsWithHandler(new SynchronizationClient.SynchronizationLoadHandler()
        {
            @Override
            public void onHandle(Map<String, Serializable> loadedObjects, Object err)
            {
                // The error value is ignored; only a null map counts as failure.
                processLoadedObjects(loadedObjects);
            }
        });
    }

    /**
     * The loaded map fully replaces the cache. Pending moves to transitional by handing over the
     * map itself, and a fresh empty pending map collects changes made while the run is in flight.
     * With nothing pending, the run finishes here.
     */
    private void processLoadedObjects(Map<String, Serializable> objects)
    {
        if(objects != null)
        {
            cachedObjects = new HashMap<>(objects);
            writeObjectsAsync(cachedObjects, cachedStorageFileName);

            if(pendingRequests.size() != 0)
            {
                transitionalRequests = pendingRequests;
                pendingRequests = new HashMap<>();

                writeRequestsAsync(transitionalRequests, transitionalStorageFileName);
                writeRequestsAsync(pendingRequests, pendingStorageFileName);
                checkTransitionalRequests();
            }
            else
            {
                synchronizing = false;
                lastSynchronizationDate = new Date();
            }
        }
        else
        {
            // A failed load leaves the last sync date unchanged, so the next call retries.
            synchronizing = false;
        }
    }

    /**
     * Sends one request per call; finishRequestForIdentifier calls this again for the next, so
     * requests go out one after another in HashMap iteration order.
     */
    private void checkTransitionalRequests()
    {
        if(transitionalRequests.size() == 0)
            return;

        Map.Entry<String, SynchronizationRequest> entry = transitionalRequests.entrySet().iterator().next();
        final String requestIdentifier = entry.getKey();
        SynchronizationRequest request = entry.getValue();

        if(request.getType() == SynchronizationRequest.Type.Update)
        {
            Serializable object = cachedObjects.get(requestIdentifier);
            // The cache copy is merged with the request's object first, so the client receives the
            // solver's result rather than the raw request.
            object = (object != null) ? conflictSolver.solveConflictForOldObject(object, request.getObject()) : request.getObject();
            final Serializable updateObject = object;

            client.updateObject(object, requestIdentifier, new SynchronizationClient.SynchronizationHandler()
            {
                @Override
                public void onHandle(boolean success, Object err)
                {
                    processUpdatedObject(updateObject, requestIdentifier, success);
                }
            });
        }
        else if(request.getType() == SynchronizationRequest.Type.Remove)
        {
            client.removeObjectForIdentifier(requestIdentifier, new SynchronizationClient.SynchronizationHandler()
            {
                @Override
                public void onHandle(boolean success, Object err)
                {
                    processRemovedObjectWithIdentifier(requestIdentifier, success);
                }
            });
        }
    }

    private void processUpdatedObject(Serializable object, String identifier, boolean success)
    {
        if(success)
        {
            cachedObjects.put(identifier, object);
            writeObjectsAsync(cachedObjects, cachedStorageFileName);
            finishRequestForIdentifier(identifier);
        }
        else
        {
            // The remaining transitional requests, this one included, return to pending, and the
            // run ends without a new sync date.
            cancelLastSynchronization();
            synchronizing = false;
        }
    }

    private void processRemovedObjectWithIdentifier(String identifier, boolean success)
    {
        if(success)
        {
            cachedObjects.remove(identifier);
            writeObjectsAsync(cachedObjects, cachedStorageFileName);
            finishRequestForIdentifier(identifier);
        }
        else
        {
            cancelLastSynchronization();
            synchronizing = false;
        }
    }

    /**
     * Removing the entry before the size check is what advances the queue; otherwise
     * checkTransitionalRequests would pick the same entry again.
     */
    private void finishRequestForIdentifier(String identifier)
    {
        transitionalRequests.remove(identifier);
        writeRequestsAsync(transitionalRequests, transitionalStorageFileName);

        if(transitionalRequests.size() != 0)
        {
            checkTransitionalRequests();
        }
        else
        {
            synchronizing = false;
            lastSynchronizationDate = new Date();
        }
    }

    /**
     * With the default hour, a run completed 30 minutes ago blocks a new one; after 60 minutes or
     * more, or before any completed run, it proceeds.
     */
    private boolean shouldSynchronizeNow()
    {
        return lastSynchronizationDate == null || (new Date().getTime() - lastSynchronizationDate.getTime()) >= minimumTimeInterval;
    }

    /**
     * A null load result becomes an empty map.
     */
    private HashMap<String, Serializable> readObjectsFromStorageFile(String filename)
    {
        HashMap<String, Serializable> result = (HashMap<String, Serializable>) FileTools.loadObjectFromInternalStorage(context, filename);
        if(result == null)
            result = new HashMap<>();

        return result;
    }

    /**
     * The map itself goes to the task, not a copy, so the file gets the map's contents as they are
     * when the task runs.
     */
    private void writeObjectsAsync(final HashMap<String, Serializable> objects, final String filename)
    {
        LogWriter.log(getClass().getSimpleName() + " writeObjectsAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                FileTools.saveObjectToInternalStorage(context, filename, objects);
            }
        });
    }

    private HashMap<String, SynchronizationRequest> readRequestsFromStorageFile(String filename)
    {
        HashMap<String, SynchronizationRequest> result = (HashMap<String, SynchronizationRequest>) FileTools.loadObjectFromInternalStorage(context, filename);
        if(result == null)
        {
            result = new HashMap<>();
        }

        return result;
    }

    private void writeRequestsAsync(final HashMap<String, SynchronizationRequest> requests, final String filename)
    {
        LogWriter.log(getClass().getSimpleName() + " writeRequestAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                FileTools.saveObjectToInternalStorage(context, filename, requests);
            }
        });
    }

    /**
     * For each unsent request: with no pending request for the same identifier, it moves back
     * unchanged. When both are updates, the solver merges the transitional object (older) with the
     * pending one (newer). If either is a Remove, the pending request wins. Transitional is then
     * emptied and both files rewritten.
     */
    private void cancelLastSynchronization()
    {
        if(transitionalRequests.size() != 0)
        {
            for(Map.Entry<String, SynchronizationRequest> entry : transitionalRequests.entrySet())
            {
                String requestIdentifier = entry.getKey();
                SynchronizationRequest request = entry.getValue();
                SynchronizationRequest pendingRequest = pendingRequests.get(requestIdentifier);

                if(pendingRequest != null)
                {
                    if(pendingRequest.getType() != SynchronizationRequest.Type.Remove && request.getType() != SynchronizationRequest.Type.Remove)
                    {
                        Serializable object = conflictSolver.solveConflictForOldObject(request.getObject(), pendingRequest.getObject());
                        pendingRequests.put(requestIdentifier, SynchronizationRequest.updateRequestWithObject(object));
                    }
                    else
                    {
                        pendingRequests.put(requestIdentifier, pendingRequest);
                    }
                }
                else
                {
                    pendingRequests.put(requestIdentifier, request);
                }
            }

            transitionalRequests.clear();
            writeRequestsAsync(transitionalRequests, transitionalStorageFileName);
            writeRequestsAsync(pendingRequests, pendingStorageFileName);
        }
    }
}

/*
 * One queued change for a synchronized object: an Update carrying the new object, or a Remove
 * carrying null. It is Serializable, so Synchronizer can save whole request maps.
 */
package com.draberel.antiradar.logic.synchronization;

import java.io.Serializable;

public class SynchronizationRequest
    implements Serializable
{
    private final Type type;
    private final Serializable object;

    public SynchronizationRequest(Type type, Serializable object)
    {
        super();

        this.type = type;
        this.object = object;
    }

    public static SynchronizationRequest updateRequestWithObject(Serializable object)
    {
        return new SynchronizationRequest(Type.Update, object);
    }

    /**
     * getObject returns null for these.
     */
    public static SynchronizationRequest removeRequest()
    {
        return new SynchronizationRequest(Type.Remove, null);
    }

    public Type getType()
    {
        return type;
    }

    public Serializable getObject()
    {
        return object;
    }

    public enum Type
    {
        Update,
        Remove
    }
}

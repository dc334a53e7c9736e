/*
 * Links a Danger to two map marker handles, one for the danger and one for its direction. The
 * handles are typed Object, start null, and are filled in through the setters.
 */
package com.draberel.antiradar.logic.maps;

import com.draberel.antiradar.logic.danger.Danger;

public class DangerMapPin {
    private final Danger danger;
    private Object markerIdentifier;
    private Object directionMarkerIdentifier;

    public DangerMapPin(Danger danger) {
        this.danger = danger;
    }

    public Danger getDanger() {
        return danger;
    }

    public Object getMarkerIdentifier() {
        return markerIdentifier;
    }

    public void setMarkerIdentifier(Object markerIdentifier) {
        this.markerIdentifier = markerIdentifier;
    }

    public Object getDirectionMarkerIdentifier() {
        return directionMarkerIdentifier;
    }

    public void setDirectionMarkerIdentifier(Object directionMarkerIdentifier) {
        this.directionMarkerIdentifier = directionMarkerIdentifier;
    }
}

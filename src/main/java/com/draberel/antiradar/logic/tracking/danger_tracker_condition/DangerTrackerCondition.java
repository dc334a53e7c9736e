/*
 * Tests whether a danger tracker may raise an event for a danger at the given location.
 */
package com.draberel.antiradar.logic.tracking.danger_tracker_condition;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;

public interface DangerTrackerCondition
{
    boolean allowsEventForDanger(Danger danger, Location location);
}

/*
 * Periodically classifies nearby dangers relative to the current location and reports status
 * transitions to subscribers. Each timer tick, checkDangers loads dangers within the distance
 * scaler's current radius from DBManager and merges them with the previously tracked items. It
 * classifies each danger through statusOfDanger as OutOfSight, InSight, Dangerous or
 * DrivenThrough, using geometry against the TurningAnalyzer's predicted course. Hit and miss
 * counters smooth these raw results: a danger is reported Dangerous only after enough consecutive
 * hits, and it is dropped only after enough misses. All changes of one tick are collected first
 * and then delivered to every subscription handler. startTracking must run before ticks can occur,
 * and stopTracking clears the item list.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.database.DBManager;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.course_prediction.TurningAnalyzer;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.DangerTrackerCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DangerTracker {

    /**
     * Passed to ScheduledExecutor as the repeat interval between checkDangers runs, with no
     * initial delay.
     */
    private static final long TIMER_INTERVAL = 1000;

    private final DangerTrackerDistanceScaler distanceScaler;
    private final DBManager dbManager;
    private final ArrayList<DangerTrackerSubscription> subscriptionList;
    private DangerTrackerConfiguration configuration;
    private final TurningAnalyzer turningAnalyzer;

    private ScheduledResult timer;
    private ArrayList<DangerTrackerItem> itemList;

    public DangerTracker(DBManager dbManager) {
        this.dbManager = dbManager;
        configuration = DangerTrackerConfiguration.defaultConfiguration();
        distanceScaler = new DangerTrackerDistanceScaler();
        subscriptionList = new ArrayList<>();
        turningAnalyzer = new TurningAnalyzer();
    }


    public synchronized DangerTrackerSubscription subscribe(DangerTrackerSubscription.DangerTrackerHandler handler) {
        if(handler == null) {
            // A null handler is never registered, and the caller gets null back instead of a
            // subscription.
            return null;
        }
        DangerTrackerSubscription subscription = new DangerTrackerSubscription(handler);
        subscriptionList.add(subscription);
        return subscription;
    }

    public synchronized void removeSubscription(DangerTrackerSubscription subscription) {
        if(subscription != null) {
            subscriptionList.remove(subscription);
        }
    }

    public synchronized void startTracking() {
        // A non-null timer means tracking is already running, so repeated calls neither reset
        // itemList nor schedule a second timer.
        if(timer == null) {
            itemList = new ArrayList<>();
            final DangerTracker tracker = this;
            timer = ScheduledExecutor.schedule(() -> {
                tracker.checkDangers();
            }, 0, TIMER_INTERVAL);
            LogWriter.log("DangerTracker: Timer is started");
            turningAnalyzer.startAnalyzing();
        }
    }

    public void stopTracking() {
        turningAnalyzer.stopAnalyzing();
        try {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e) {
            LogWriter.logException(e);
        }
        finally {
            // In finally, so the tracked items are cleared even if cancelling the timer throws.
            itemList = new ArrayList<>();
        }
    }

    public DangerTrackerDistanceScaler getDistanceScaler() {
        return distanceScaler;
    }

    public DangerTrackerConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(DangerTrackerConfiguration configuration) {
        this.configuration = configuration;
    }

    public TurningAnalyzer getTurningAnalyzer() {
        return turningAnalyzer;
    }

    private void checkDangers() {
        final Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if(location == null) {
            return;
        }
        double course = location.getCourse();
        // A negative course or speed is treated as not yet valid, and the whole tick is skipped,
        // leaving items and counters untouched.
        if(course < 0.0 || location.getSpeed() < 0.0) {
            return;
        }
        final List<Danger> dangerArray = dbManager.filteredDangersNearCoordinate(location.getCoordinate(), distanceScaler.getCurrentDistance());

        final ArrayList<DangerTrackerItem> newItemList = new ArrayList<>();
        final ArrayList<DangerTrackerChange> changeList = new ArrayList<>();
        // Existing items are re-evaluated first; any freshly loaded danger similar to an item is
        // removed from dangerArray, so the later loop only creates items for dangers not yet
        // tracked.
        for (DangerTrackerItem item : itemList) {
            for (Danger danger : dangerArray) {
                if(danger.isSimilarToDanger(item.getDanger())) {
                    // The detected danger is similar to an already known danger, so we keep the item without changes
                    // And remove the new detected danger from the list
                    dangerArray.remove(danger);
                    // Breaking right after the removal ends the for-each over the modified list
                    // before its iterator is used again.
                    break;
                }
            }
            DangerTrackerItem.Status prevStatus = item.getStatus();
            DangerTrackerItem.Status detectedStatus = statusOfDanger(item.getDanger(), location, prevStatus);
            // Hysteresis on entering Dangerous: with a minimum hit count of 3, a new item starts
            // at one hit as InSight, stays InSight on the second hit, and is reported Dangerous on
            // the third.
            if(detectedStatus == DangerTrackerItem.Status.Dangerous) {
                item.setHitCount(item.getHitCount() + 1);
                item.setMissCount(0);

                newItemList.add(item);
                if(item.getHitCount() < configuration.getMinimumHitCount()) {
                    detectedStatus = DangerTrackerItem.Status.InSight;
                    LogWriter.log(item.getDanger().getObjectIdentifier() + " still in sight");
                }
            } else {
                // An item that has had hits tolerates misses; if it never reached the minimum hit
                // count, its hits reset to 0 so a later approach starts counting again.
                if(item.getHitCount() > 0) {
                    // Missed because of new iteration of track
                    item.setMissCount(item.getMissCount() + 1);
                    if(item.getHitCount() < configuration.getMinimumHitCount()) {
                        // Danger wasn't for long enough in Dangerous status, so we will forget about it.
                        item.setHitCount(0);
                    }
                    // While misses stay below the minimum, the item is kept, and its previous
                    // status is reported again, so no change is emitted.
                    if(item.getMissCount() < configuration.getMinimumMissCount()) {
                        newItemList.add(item);
                        detectedStatus = item.getStatus();
                    } else {
                        // After enough misses, only an InSight item is kept; otherwise the item is
                        // dropped, but the transition (for example Dangerous to DrivenThrough) is
                        // still reported below.
                        if(detectedStatus == DangerTrackerItem.Status.InSight) {
                            newItemList.add(item);
                        }
                    }
                } else {
                    // An item with no hits is kept only while InSight, and an OutOfSight result
                    // drops it.
                    if(detectedStatus == DangerTrackerItem.Status.InSight) {
                        newItemList.add(item);
                    }
                    else if(detectedStatus == DangerTrackerItem.Status.DrivenThrough) {
                        // DrivenThrough is reported only for items that had hits; passing one that
                        // was never confirmed Dangerous is reported as OutOfSight.
                        detectedStatus = DangerTrackerItem.Status.OutOfSight;
                        LogWriter.log( item.getDanger().getObjectIdentifier() + " is out of sight");
                    }
                }
            }
            // A change is recorded only when the status differs, and the item's status is updated
            // to match.
            if(item.getStatus() != detectedStatus) {
                DangerTrackerChange change = new DangerTrackerChange(item.getDanger(), item.getStatus(), detectedStatus);
                changeList.add(change);

                item.setStatus(detectedStatus);
            }
        }

        for (Danger danger : dangerArray) {
            DangerTrackerItem.Status prevStatus = DangerTrackerItem.Status.OutOfSight;
            // New dangers are judged as if previously OutOfSight, so the condition checks in
            // statusOfDanger always run for them.
            DangerTrackerItem.Status detectedStatus = statusOfDanger(danger, location, prevStatus);
            if(detectedStatus == DangerTrackerItem.Status.InSight || detectedStatus == DangerTrackerItem.Status.Dangerous) {
                DangerTrackerItem item = new DangerTrackerItem(danger);
                // New items always enter as InSight, even when detected Dangerous, so a single hit
                // never reports Dangerous.
                item.setStatus(DangerTrackerItem.Status.InSight);
                LogWriter.log(item.getDanger().getObjectIdentifier() + " is in sight");

                if(detectedStatus == DangerTrackerItem.Status.Dangerous) {
                    item.setHitCount(1);
                    LogWriter.log(item.getDanger().getObjectIdentifier() + " start to be dangerous");
                }
                newItemList.add(item);
                changeList.add(new DangerTrackerChange(item.getDanger(), prevStatus, item.getStatus()));
            }
        }

        itemList = newItemList;
        // Iterates over a copy, so handlers that subscribe or unsubscribe during delivery do not
        // alter the list being walked; each subscription receives every change of this tick in
        // order.
        for(DangerTrackerSubscription subscription : Collections.synchronizedList(new ArrayList<>(subscriptionList))) {
            for(DangerTrackerChange change : changeList) {
                if(subscription != null && subscription.getHandler() != null && change != null) {
                    subscription.getHandler().onDangerTrackerHandler(change);
                }
            }
        }
    }

    private DangerTrackerItem.Status statusOfDanger(Danger danger, Location location, DangerTrackerItem.Status prevStatus) {
        double distance = location.getCoordinate().distanceTo(danger.getCoord());
        double actualThreatDistance = distanceScaler.getCurrentDistance();
        if(distance > actualThreatDistance) {
            // Beyond the scaler's current radius nothing else is evaluated.
            return DangerTrackerItem.Status.OutOfSight;
        }

        double headingTo = location.getCoordinate().headingTo(danger.getCoord());
        double predictedCourse = turningAnalyzer.getPredictedCourse();
        // Divergence between the predicted course and the bearing to the danger, used to decide
        // whether the danger lies ahead or behind.
        double divHeadingPredictedCourse = Functions.angleDivergence(predictedCourse, headingTo);
        double dirDivHeading;
        double dirDivCourse;
        // For All the direction checks always pass with 0; Defined inverts the divergence so d
        // becomes 180 - d, and the other types take min(d, 180 - d), so a direction and its
        // opposite give the same value.
        if(danger.getDirectionType() == DangerDirectionType.All) {
            dirDivHeading = 0;
            dirDivCourse = 0;
        } else {
            dirDivHeading = Functions.angleDivergence(danger.getDirection(), headingTo);
            dirDivCourse = Functions.angleDivergence(danger.getDirection(), predictedCourse);

            if(danger.getDirectionType() == DangerDirectionType.Defined) {
                dirDivHeading = 180 - dirDivHeading;
                dirDivCourse = 180 - dirDivCourse;
            } else {
                dirDivHeading = Math.min(180 - dirDivHeading, dirDivHeading);
                dirDivCourse = Math.min(180 - dirDivCourse, dirDivCourse);
            }
        }

        if(divHeadingPredictedCourse > 90) {
            // Behind the vehicle, the danger counts as driven through if its sideways offset from
            // the path is within half the road width: distance 10 and divergence 150 give 10 *
            // sin(30°) = 5, which is DrivenThrough for a road width of 12.
            boolean drivenThrough = distance * Math.sin(Math.toRadians(180 - divHeadingPredictedCourse)) <= configuration.getRoadWidth() / 2.0;
            return drivenThrough ? DangerTrackerItem.Status.DrivenThrough : DangerTrackerItem.Status.OutOfSight;
        } else {
            // Ahead of the vehicle, a per-type threat distance may shrink the radius in which the
            // danger can become Dangerous.
            double potentialDangerDistance = threatDistanceForDanger(danger, location.getSpeed(), actualThreatDistance);
            if (distance > potentialDangerDistance) {
                return DangerTrackerItem.Status.InSight;
            } else {
                // Sideways offset of the danger from the predicted path, compared with half the
                // road width as above.
                boolean proximityRunning = distance * Math.sin(Math.toRadians(divHeadingPredictedCourse)) <= configuration.getRoadWidth() / 2.0;
                // Without a divergence function every danger within the threat distance ahead is
                // Dangerous, and neither the direction nor the conditions are checked.
                if (configuration.getMaximumCourseAndHeadingDivergenceFunction() != null) {
                    double limitToCheckCourseDivergence = configuration.getMaximumCourseAndHeadingDivergenceFunction().resultForSpeed(location.getSpeed());

                    // A large angle between the course and the bearing, relative to the
                    // speed-dependent limit, requires the danger to lie on the road and face along
                    // the course; otherwise its direction is compared with the bearing.
                    if (divHeadingPredictedCourse > limitToCheckCourseDivergence) {
                        if (!proximityRunning) {
                            return DangerTrackerItem.Status.InSight;
                        }
                        if (dirDivCourse > configuration.getMaximumDangerDirectionAndCourseDivergence()) {
                            return DangerTrackerItem.Status.InSight;
                        }
                    } else {
                        if (dirDivHeading > configuration.getMaximumDangerDirectionAndHeadingDivergence()) {
                            return DangerTrackerItem.Status.InSight;
                        }
                    }

                    // Conditions apply only while the danger is not already Dangerous, so an item
                    // that was confirmed Dangerous is not demoted by them.
                    if(prevStatus != DangerTrackerItem.Status.Dangerous) {
                        for (DangerTrackerCondition condition : configuration.getConditions()) {
                            if (!condition.allowsEventForDanger(danger, location)) {
                                return DangerTrackerItem.Status.InSight;
                            }
                        }
                    }
                }
                return DangerTrackerItem.Status.Dangerous;
            }
        }
    }

    /**
     * SpeedBump radius grows linearly with speed between its bounds; a Parking StaticCamera with a
     * speed limit of 0 uses 20, and every other danger keeps the scaler's current radius.
     */
    private double threatDistanceForDanger(Danger danger, double speed, double prevThreatDistance) {
        if(danger.getType() == DangerType.SpeedBump) {
            if(speed <= 40) {
                return 120;
            } else if(speed >= 60) {
                return 180;
            } else {
                // For example, a speed of 50 gives 120 + 10 * 3 = 150, matching the endpoints 120
                // at 40 and 180 at 60.
                return 120 + (speed - 40) * 3;
            }
        } else if(danger.getType() == DangerType.StaticCamera &&
                danger.hasFlag(DangerFlag.Parking) && danger.getSpeedLimit() == 0) {
            return 20;
        }

        return prevThreatDistance;
    }
}

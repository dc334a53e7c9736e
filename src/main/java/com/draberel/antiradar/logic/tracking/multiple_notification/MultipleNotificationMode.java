/*
 * Strategy for repeat notifications: checkWithDanger decides at tracking start whether to track,
 * and checkWithCurrentMark decides on each update whether to notify again.
 */
package com.draberel.antiradar.logic.tracking.multiple_notification;

import com.draberel.antiradar.logic.danger.Danger;

import java.util.List;

public interface MultipleNotificationMode
{
    boolean checkWithDanger(Danger danger, MultipleNotificationMark currentMark);
    boolean checkWithCurrentMark(MultipleNotificationMark currentMark, List<MultipleNotificationMark> passedMarks);
}

/*
 * Lets an event for a danger through unless three things hold: hiding downvoted dangers is turned
 * on in settings, the danger has a valid object identifier, and that identifier is on the vote
 * stoplist.
 */
package com.draberel.antiradar.logic.voting_manager;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.danger_tracker_condition.DangerTrackerCondition;

public class VoteStoplistDangerTrackerCondition implements DangerTrackerCondition {

    private final VoteStoplist voteStoplist;

    public VoteStoplistDangerTrackerCondition(VoteStoplist voteStoplist) {
        this.voteStoplist = voteStoplist;
    }

    public VoteStoplist getVoteStoplist() {
        return voteStoplist;
    }

    @Override
    public boolean allowsEventForDanger(Danger danger, Location myLocation) {
        if (!AntiRadarSystem.getInstance().getSettings().isHideDownvotedDangers()) {
            return true;
        }
        // A danger without a valid identifier cannot be matched against the stoplist, so it always
        // passes.
        if (!danger.isValidObjectIdentifier()) {
            return true;
        }

        return !voteStoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier());
    }
}

/*
 * Serializable record of one stoplisted danger identifier with the date given when it was added;
 * both fields are fixed at construction.
 */
package com.draberel.antiradar.logic.voting_manager;

import java.io.Serializable;
import java.util.Date;

public class VoteStoplistEntry implements Serializable {

    private final String dangerIdentifier;
    private final Date voteDate;

    public VoteStoplistEntry(String dangerIdentifier, Date voteDate) {
        this.dangerIdentifier = dangerIdentifier;
        this.voteDate = voteDate;
    }

    public String getDangerIdentifier() {
        return dangerIdentifier;
    }

    public Date getVoteDate() {
        return voteDate;
    }

}

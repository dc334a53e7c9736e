/*
 * Serializable record of a danger identifier, a date and a boolean vote value, all fixed at
 * construction and exposed only through getters.
 */
package com.draberel.antiradar.logic.voting_manager;

import java.io.Serializable;
import java.util.Date;

public class VotingDelayedRequest implements Serializable {

    private final String dangerId;
    private final Date date;
    private final boolean vote;

    public VotingDelayedRequest(String dangerId, Date date, boolean vote) {
        this.dangerId = dangerId;
        this.date = date;
        this.vote = vote;
    }

    public String getDangerId() {
        return dangerId;
    }

    public Date getDate() {
        return date;
    }

    public boolean isVote() {
        return vote;
    }

}

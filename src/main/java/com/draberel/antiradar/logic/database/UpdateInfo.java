/*
 * Holds the date and danger count reported by a successful load, update or file write; empty()
 * gives the current time with a count of zero.
 */
package com.draberel.antiradar.logic.database;

import java.util.Date;

public class UpdateInfo {
    private final Date date;
    private final int totalCount;

    public UpdateInfo(Date date, int totalCount) {
        this.date = date;
        this.totalCount = totalCount;
    }

    public static UpdateInfo empty() {
        return new UpdateInfo(new Date(), 0);
    }

    public Date getDate() {
        return date;
    }

    public int getTotalCount() {
        return totalCount;
    }
}

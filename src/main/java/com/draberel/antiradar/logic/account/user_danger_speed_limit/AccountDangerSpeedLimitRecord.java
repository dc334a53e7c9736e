/*
 * Immutable snapshot of one local speed-limit edit, holding the value and when it was made; it is
 * Serializable so the temporary storage can write whole maps of records to a file, and it also
 * converts to and from a map keyed "actualDate" and "value".
 */
package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountDangerSpeedLimitRecord implements Serializable {

    private final Date actualDate;
    private final int value;

    public AccountDangerSpeedLimitRecord(Date date, int value) {
        this.actualDate = date;
        this.value = value;
    }

    /**
     * The "value" entry must be present: a missing one is unboxed from null and throws
     * NullPointerException.
     */
    public AccountDangerSpeedLimitRecord(Map<String, Object> dictionary) {
        this((Date)dictionary.get("actualDate"),
             (Integer)dictionary.get("value"));
    }

    public Date getActualDate() {
        return this.actualDate;
    }

    public int getValue() {
        return this.value;
    }

    public Map<String, Object> dictionaryRepresentation() {
        Map<String, Object> result = new HashMap<>();
        result.put("actualDate", this.actualDate);
        result.put("value", this.value);
        return result;
    }
}

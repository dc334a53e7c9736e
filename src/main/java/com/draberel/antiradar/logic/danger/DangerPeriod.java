/*
 * Holds a time period during which a danger applies: a set of weekdays, a start, an end and a
 * speed limit. It converts the day set to and from a seven-bit mask, and builds a period from JSON
 * or turns it back into a plain map. A value of -1 in the integer fields marks it as absent, both
 * as the field default and when a JSON key is missing.
 */
package com.draberel.antiradar.logic.danger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DangerPeriod {
    private Set<Integer> days = new HashSet<>();
    private int periodStart = -1;
    private int periodEnd = -1;
    private int speedLimit = -1;

    /**
     * Bit i of the mask stands for day i+1, and only the low seven bits are read. For example, 5
     * (binary 101) gives {1, 3}.
     */
    public static Set<Integer> daysSetFromInt(int value) {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            if ((value & (1 << i)) != 0) {
                set.add(i+1);
            }
        }
        return set;
    }

    /**
     * Inverse of daysSetFromInt: each day d sets bit d-1, so {1, 3} gives 1|4 = 5. Days must lie
     * in 1..7 for the round trip to hold.
     */
    public static Integer daysIntegerFromSet(Set<Integer> set) {
        Integer value = 0;
        for (Integer i : set) {
            value |= 1<<(i-1);
        }
        return value;
    }

    /**
     * Missing keys give an empty day set or -1. Any exception, such as a key whose value is not a
     * number, makes the whole result null instead of a partial period.
     */
    public static DangerPeriod fromJSONObject(JSONObject json) {
        try {
            Set<Integer> days = new HashSet<>();
            if (json.has("days")) {
                JSONArray jDays = json.getJSONArray("days");
                for (int i = 0; i < jDays.length(); i++) {
                    days.add(jDays.getInt(i));
                }
            }
            int periodStart = json.has("start") ? json.getInt("start") : -1;
            int periodEnd = json.has("end") ? json.getInt("end") : -1;
            int speedLimit = json.has("speed_limit") ? json.getInt("speed_limit") : -1;
            return createPeriod(days, periodStart, periodEnd, speedLimit);
        } catch (Exception e) {
            return null;
        }
    }

    public static  DangerPeriod createPeriod(Set<Integer> days, int periodStart, int periodEnd, int speedLimit) {
        DangerPeriod period = new DangerPeriod();
        // Stores the given set itself, so later changes to it by the caller show up in this
        // period.
        period.days = days;
        period.periodStart = periodStart;
        period.periodEnd = periodEnd;
        period.speedLimit = speedLimit;
        return period;
    }

    public Set<Integer> getDays() {
        return this.days;
    }

    public int getPeriodStart() {
        return this.periodStart;
    }

    public int getPeriodEnd() {
        return this.periodEnd;
    }

    public int getSpeedLimit() {
        return this.speedLimit;
    }

    public void setDays(Set<Integer> days) {
        this.days = days;
    }

    public void setPeriodStart(int periodStart) {
        this.periodStart = periodStart;
    }

    public void setPeriodEnd(int periodEnd) {
        this.periodEnd = periodEnd;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    /**
     * Omits "days" when the set is empty, but always writes start, end and speed_limit, even when
     * they are -1. The day list takes the HashSet's iteration order, which need not be sorted.
     */
    public Map<String, Object> toMap() {
        try {
            Map<String, Object> map = new HashMap<>();
            if (days.size() != 0) {
                List<Integer> jDays = new ArrayList<>(days);
                map.put("days", jDays);
            }
            map.put("start", periodStart);
            map.put("end", periodEnd);
            map.put("speed_limit", speedLimit);
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}

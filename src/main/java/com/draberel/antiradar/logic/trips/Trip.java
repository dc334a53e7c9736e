/*
 * Holds one recorded drive: start and end times, the ordered checkpoints driven through,
 * per-danger keypoints, a title and a top speed. Duration comes from the two dates, length from
 * summing distances between consecutive checkpoints, and average speed from both. save and load
 * store the trip through Java serialization, and each one calls fixSpeed, so after either call the
 * maximum speed is not below the computed average. For upload, the same data is turned into JSON
 * and attached as a file to a Parse object.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.location.core.Coord;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trip implements Serializable {
    private Date startDate;
    private Date endDate;
    private List<Coord> checkpoints;
    private List<TripKeypoint> keypoints;
    private String title;
    private double maximumSpeed;

    /**
     * Returns null instead of throwing when the file can't be read or holds something other than a
     * Trip, and the exception is only logged. A trip that is read successfully has its maximum
     * speed raised to at least its average before it is returned.
     */
    public static Trip load(final File file) {
        Trip trip = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);

            Object obj = ois.readObject();
            ois.close();
            fis.close();

            if (null != obj && obj instanceof Trip) {
                trip = (Trip)obj;
                trip.fixSpeed();
            }

        } catch(Exception e) {
            LogWriter.logException(e);
        }

        return trip;
    }

    /**
     * Returns null when the JSON could not be built, so callers must check the result before using
     * it.
     */
    public ParseObject getParseObject() {
        ParseObject parseObject = ParseObject.create("Trip");
        JSONObject jsonObject = getJsonData();
        if (null == jsonObject) {
            return null;
        }
        ParseFile file = new ParseFile(jsonObject.toString().getBytes(), "application/json");
        parseObject.put("file", file);
        return parseObject;
    }

    /**
     * Raises the maximum speed first, so the written copy already keeps maximum ≥ average.
     * writeObject writes the whole object graph, so the checkpoint and keypoint elements must be
     * serializable too. Any failure is logged and gives false.
     */
    public boolean save(final File file) {
        fixSpeed();

        try {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(this);

            oos.close();
            fos.close();

            LogWriter.log("Trip save: " + file.getAbsolutePath());
            return  true;

        } catch(Exception e) {
            LogWriter.logException(e);
        }

        return false;
    }

    /**
     * Returns the first keypoint whose danger identifier equals the given one, or null if none
     * does. Keypoints without an identifier are skipped.
     */
    public TripKeypoint keypointForDangerWithIdentifier(final String identifier) {
        for (TripKeypoint keypoint: keypoints) {
            if (null != keypoint.getDangerIdentifier() &&
                    keypoint.getDangerIdentifier().equals(identifier)) {
                return keypoint;
            }
        }

        return null;
    }

    /**
     * Gives milliseconds, or 0 when either date is unset.
     */
    public long getDuration() {
        if (null != startDate && null != endDate) {
            long ms = endDate.getTime() - startDate.getTime();
            return ms;
        } else {
            return 0L;
        }
    }

    /**
     * With a single checkpoint there are no segments, so the result is 0. getAverageSpeed treats
     * the result as metres.
     */
    public double getLength() {
        if (null == checkpoints || checkpoints.isEmpty()) {
            return 0.0;
        }

        double totalLength = 0.0;
        Coord prevCoord = checkpoints.get(0);

        for (int i = 1; i < checkpoints.size(); i++) {
            Coord currentCoord = checkpoints.get(i);

            double oneLength = prevCoord.distanceTo(currentCoord);
            totalLength += oneLength;

            prevCoord = currentCoord;
        }

        return totalLength;
    }

    public double getAverageSpeed() {
        long duration = getDuration();

        // A zero duration, which includes unset dates, reports 0 instead of dividing.
        if (0 == duration) {
            return 0.0;
        }

        double length = getLength();
        // duration / 1000 is long division, so only whole seconds count. For example, 1500 m over
        // 90500 ms becomes 1500 / 90 ≈ 16.67 m/s, which the next step turns into 60 km/h.
        double speed = length / (duration / 1000);

        // m/s to km/h
        double kph = speed * 3.6;
        return kph;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Coord> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(List<Coord> checkpoints) {
        this.checkpoints = checkpoints;
    }

    public List<TripKeypoint> getKeypoints() {
        return keypoints;
    }

    public void setKeypoints(List<TripKeypoint> keypoints) {
        this.keypoints = keypoints;
    }

    public double getMaximumSpeed() {
        return maximumSpeed;
    }

    public void setMaximumSpeed(final double maximumSpeed) {
        this.maximumSpeed = maximumSpeed;
    }

    /**
     * A maximum of 50 with an average of 60 becomes 60, while a higher stored maximum is left
     * unchanged.
     */
    private void fixSpeed() {
        double maximumSpeed = getMaximumSpeed();
        double averageSpeed = getAverageSpeed();
        if (maximumSpeed < averageSpeed) {
            setMaximumSpeed(averageSpeed);
        }
    }

    /**
     * Dates are stored as epoch milliseconds. Any exception, such as one from a null list or a
     * null date, is logged and makes the result null.
     */
    private JSONObject getJsonData() {
        try {
            JSONArray checkpointsArray = new JSONArray();

            for (Coord coord: getCheckpoints()) {
                JSONObject coordItem = new JSONObject();
                coordItem.put("latitude", coord.getLatitude());
                coordItem.put("longitude", coord.getLongitude());
                checkpointsArray.put(coordItem);
            }

            JSONArray keypointsArray = new JSONArray();

            for (TripKeypoint keypoint: getKeypoints()) {
                JSONObject keypointItem = new JSONObject();
                keypointItem.put("date", keypoint.getDate().getTime());
                keypointItem.put("dangerIdentifier", keypoint.getDangerIdentifier());
                keypointItem.put("drivenThroughSpeed", keypoint.getDrivenThroughSpeed());
                keypointItem.put("maximumSpeedBeforeDanger", keypoint.getMaximumSpeedBeforeDanger());
                keypointItem.put("maximumSpeedAfterDanger", keypoint.getMaximumSpeedAfterDanger());
                keypointItem.put("sectionAverageSpeed", keypoint.getSectionAverageSpeed());
                keypointsArray.put(keypointItem);
            }

            JSONObject dataItem = new JSONObject();
            dataItem.put("title", getTitle());
            dataItem.put("startDate", getStartDate().getTime());
            dataItem.put("endDate", getEndDate().getTime());
            dataItem.put("checkpoints", checkpointsArray);
            dataItem.put("keypoints", keypointsArray);
            dataItem.put("maximumSpeed", getMaximumSpeed());

            return dataItem;

        } catch (Exception ex) {
            LogWriter.logException(ex);
            return null;
        }
    }
}

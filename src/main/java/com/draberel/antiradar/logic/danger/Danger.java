/*
 * Holds one hazard record, such as a static or speed camera, and moves it to and from rows of the
 * Parse class "Danger". dangerFromParseObject turns a fetched row into an instance, parseObject
 * builds the row to write back, and saveInBackground and deleteInBackground send it and post
 * NotificationCenter events so other parts can react. Time-dependent behaviour comes from the
 * periods list: indexOfPeriodForDate finds the first matching period, and isActiveForDate and
 * speedLimitForDate are built on it. Flags are a bit mask of DangerFlag values, and the title and
 * image change with how many bits are set. To get the pre-edit copy into the save notification,
 * call rememberCurrentDataBeforeSave before saveInBackground.
 */
package com.draberel.antiradar.logic.danger;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.tools.DateUtils;
import com.draberel.antiradar.logic.database.online_db.ParseActionHandler;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cloneable is what lets rememberCurrentDataBeforeSave take a snapshot. Object.clone is shallow,
 * so the snapshot shares the periods list, the coord and averageSpeedRelation with the live
 * instance.
 */
public class Danger  implements Cloneable, Serializable {

    /**
     * Server object id. When it is null, empty or NULL_DANGER_IDENTIFER, parseObject creates a new
     * row instead of updating one. After a successful save it is filled in from the refetched row.
     */
    private String objectIdentifier;
    private String uuid;
    private Date createdAt;
    private Date lastConfirmationDate;
    private Date lastDenialDate;

    /**
     * Read from the server. parseObject writes it only as false on a new row and never sends it
     * when updating.
     */
    private boolean confirmed;
    private boolean regular;
    private boolean placedAtUserDefinedLocation;

    private DangerType type;
    private DangerDirectionType directionType;
    private DangerShotType shotType;
    /**
     * Bit n is set when the DangerFlag whose value is n applies. flagObjects reads only bits 0 to
     * 9.
     */
    private int flags;

    private Coord coord;
    private String cameraModel;
    /**
     * For SpeedCamera and SpeedCameraEnd this value maps to the server field "instantSpeedLimit"
     * and averageSpeedLimit maps to "speed_limit". For every other type only this value is stored,
     * in "speed_limit".
     */
    private int speedLimit;
    private int averageSpeedLimit;
    private int rarityClass;
    private int direction;

    private String description;
    private ArrayList<DangerPeriod> periods;
    /**
     * Boxed so that "not recorded" is null rather than 0. It is read only when the row has the key
     * and written only when non-null.
     */
    private Double speedWhenAdded;


    /**
     * parseObject sends rating only when it equals -300, the value setModeratorLowRating assigns.
     */
    private int rating;
    private int voteDownCount;
    private int voteUpCount;

    /**
     * Pointer to another Danger row. It may be an unfetched stub made by createWithoutData, so
     * getAverageSpeedRelationDanger fetches it if needed before converting it.
     */
    private ParseObject averageSpeedRelation;

    // distance on which user detect danger - not for saving
    public double detectedOnDistance;

    /**
     * Sentinel that getObjectIdentifier and getAverageSpeedRelationObjectIdentifer return when
     * there is no usable id. isValidDangerObjectIdentifier rejects it.
     */
    public static final String NULL_DANGER_IDENTIFER  = "          ";


    /**
     * Snapshot set by rememberCurrentDataBeforeSave. The next saveInBackground consumes it and
     * resets it to null.
     */
    private Danger oldDangerForSave;

    /**
     * Starts with an empty periods list and Front shot type. dangerDirection is unboxed into an
     * int, so passing null throws NullPointerException.
     */
    public Danger(DangerType dangerType, Coord dangerCoord, DangerDirectionType dangerDirectionType, Integer dangerDirection) {
        type = dangerType;
        directionType = dangerDirectionType;
        coord = dangerCoord;
        direction = dangerDirection;
        shotType = DangerShotType.Front;

        periods = new ArrayList<>();
    }

    /**
     * Leaves every field at its default, including null type, coord and periods. Set them before
     * calling parseObject or any of the period methods, because those dereference them.
     */
    public Danger() {

    }

    /**
     * Overwrites this instance with fixed sample values and returns it. The location is the
     * location manager's saved coordinate, or Coord.zeroCoord when there is no manager.
     */
    public Danger getTestDanger() {
        type = DangerType.StaticCamera;
        directionType = DangerDirectionType.TwoDirections;
        if (AntiRadarSystem.getInstance().getLocationManager() != null) {
            coord = AntiRadarSystem.getInstance().getLocationManager().getSavedCoordinate();
        } else {
            coord = Coord.zeroCoord();
        }
        direction = 0;
        shotType = DangerShotType.Front;
        speedLimit = 60;

        periods = new ArrayList<>();
        return this;
    }

    /**
     * An id counts as valid only if it is non-null, non-empty and different from the sentinel.
     */
    static public boolean isValidDangerObjectIdentifier(String identifier) {
        if (identifier == null || identifier.length() == 0 || identifier.equals(NULL_DANGER_IDENTIFER)) {
            return false;
        }

        return true;
    }

    /**
     * Copies every stored column onto a new Danger. Dates are rebuilt from stored millisecond
     * longs, and createdAt comes from Parse's own timestamp.
     */
    static public Danger dangerFromParseObject(ParseObject parseObject) {
        String objectIdentifier = parseObject.getObjectId();
        String uuid = parseObject.getString("uuid");
        String cameraModel = parseObject.getString("cameraModel");
        String description = parseObject.getString("dangerDescription");
        Date createdAt = parseObject.getCreatedAt();
        Date lastConfirmationDate = new Date(parseObject.getLong("lastConfirmationDate"));
        Date lastDenialDate = new Date(parseObject.getLong("lastDenialDate"));
        ParseGeoPoint dangerGeoPoint = parseObject.getParseGeoPoint("location");
        int dangerType = parseObject.getInt("type");
        int dangerDirectionType = parseObject.getInt("direction_type");
        int dangerDirection = parseObject.getInt("direction");
        int dangerSpeedLimit = parseObject.getInt("speed_limit");
        int dangerInstantSpeedLimit = parseObject.getInt("instantSpeedLimit");
        int rating = parseObject.getInt("rating");
        int voteDownCount = parseObject.getInt("voteDownCount");
        int voteUpCount = parseObject.getInt("voteUpCount");
        int dangerShotType = parseObject.getInt("shotType");
        int dangerFlags = parseObject.getInt("flags");
        int dangerRarityClass = parseObject.getInt("rarityClass");
        boolean confirmed = parseObject.getBoolean("confirmed");
        boolean placedAtUserDefinedLocation = parseObject.getBoolean("placedAtUserDefinedLocation");
        boolean isRegular = parseObject.getBoolean("regular");
        JSONArray jsonPeriods = parseObject.getJSONArray("periods");
        Double speedWhenAdded = parseObject.has("speedWhenAdded")? parseObject.getDouble("speedWhenAdded") : null;
        ParseObject averageSpeedRelation = parseObject.getParseObject("averageSpeedRelation");

        // A row whose type is 0 or that has no location cannot be placed or classified, so the
        // caller gets null instead of an instance.
        if (dangerType == 0 || dangerGeoPoint == null) {
            return null;
        }
        Coord dangerCoord = new Coord(dangerGeoPoint.getLatitude(), dangerGeoPoint.getLongitude());

        Danger danger = new Danger(DangerType.fromInt(dangerType), dangerCoord, DangerDirectionType.fromInt(dangerDirectionType), dangerDirection);
        // Reverses the mapping in parseObject. For a speed camera with instantSpeedLimit 90 and
        // speed_limit 70, speedLimit becomes 90 and averageSpeedLimit 70.
        if (danger.getType() == DangerType.SpeedCamera || danger.getType() == DangerType.SpeedCameraEnd) {
            danger.setSpeedLimit(dangerInstantSpeedLimit);
            danger.setAverageSpeedLimit(dangerSpeedLimit);
        } else {
            danger.setSpeedLimit(dangerSpeedLimit);
        }
        danger.setObjectIdentifier(objectIdentifier);
        // Assigned directly because there is no setter for createdAt.
        danger.createdAt = createdAt;
        danger.setConfirmed(confirmed);
        danger.setPlacedAtUserDefinedLocation(placedAtUserDefinedLocation);

        danger.setLastConfirmationDate(lastConfirmationDate);
        danger.setLastDenialDate(lastDenialDate);
        danger.setRating(rating);
        danger.setVoteDownCount(voteDownCount);
        danger.setVoteUpCount(voteUpCount);
        danger.setUuid(uuid);
        danger.setCameraModel(cameraModel);
        danger.setDescription(description);
        danger.setShotType(DangerShotType.fromInt(dangerShotType));
        danger.setFlags(dangerFlags);
        danger.setRegular(isRegular);
        danger.setSpeedWhenAdded(speedWhenAdded);
        danger.averageSpeedRelation = averageSpeedRelation;
        danger.setRarityClass(dangerRarityClass);

        // A bad entry drops every period, not only the bad one. With three stored periods where
        // the second fails, the danger ends up with an empty list and the exception is logged.
        if (jsonPeriods != null) {
            try {
                for (int i = 0; i < jsonPeriods.length(); i++) {
                    DangerPeriod period = DangerPeriod.fromJSONObject(jsonPeriods.getJSONObject(i));
                    if (period == null) {
                        // Turns a null period into the same failure path as malformed JSON.
                        throw new JSONException("");
                    }
                    danger.getPeriods().add(period);
                }
            } catch (JSONException exception) {
                LogWriter.logException(exception);
                danger.setPeriods(new ArrayList<DangerPeriod>());
            }
        }

        return danger;
    }

    /**
     * Sends a report keyed by the raw objectIdentifier field, with testVersion under "tag" in the
     * extra info.
     */
    public void claimWithDescription(String description, String testVersion, ParseActionHandler handler) {
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("tag", testVersion);
        DangerReport.reportDanger(objectIdentifier, description, userInfo, handler);
    }

    /**
     * Same report, with no extra info map.
     */
    public void claimWithDescription(String description, ParseActionHandler handler) {
        DangerReport.reportDanger(objectIdentifier, description, null, handler);
    }

    /**
     * Returns null when there is no coordinate. A valid id gives a pointer-only object, so saving
     * updates that row; otherwise a new row gets a creation timestamp and confirmed set to false.
     * Periods, regular, rarityClass, vote counts and lastConfirmationDate are never put here.
     */
    public ParseObject parseObject() {
        if (coord == null) {
            return null;
        }
        ParseObject dangerObject;
        if (isValidObjectIdentifier()) {
            dangerObject = ParseObject.createWithoutData("Danger", objectIdentifier);
        } else {
            dangerObject = ParseObject.create("Danger");  // new object

            dangerObject.put("createdAtTimeStamp", (new Date()).getTime());
            dangerObject.put("confirmed", false);
        }
        // The uuid, camera model and description are written only when non-empty, so saving with
        // an empty value does not put an empty string into the row.
        if (uuid != null && uuid.length() > 0) {
            dangerObject.put("uuid", uuid);
        }

        dangerObject.put("type", type.getValue());
        dangerObject.put("location", new ParseGeoPoint(coord.getLatitude(), coord.getLongitude()));
        dangerObject.put("direction_type", directionType.getValue());
        dangerObject.put("direction", direction);
        dangerObject.put("placedAtUserDefinedLocation", placedAtUserDefinedLocation);

        if (type == DangerType.SpeedCamera || type == DangerType.SpeedCameraEnd) {
            dangerObject.put("instantSpeedLimit", speedLimit);
            dangerObject.put("speed_limit", averageSpeedLimit);
        } else {
            dangerObject.put("speed_limit", speedLimit);
        }

        if (lastDenialDate != null) {
            dangerObject.put("lastDenialDate", lastDenialDate.getTime());
        }

        if (speedWhenAdded != null) {
            dangerObject.put("speedWhenAdded", speedWhenAdded);
        }

        if (cameraModel != null && cameraModel.length() > 0) {
            dangerObject.put("cameraModel", cameraModel);
        }

        dangerObject.put("shotType", shotType.getValue());
        dangerObject.put("flags", flags);

        if (description != null && description.length() > 0) {
            dangerObject.put("dangerDescription", description);
        }

        if (averageSpeedRelation != null) {
            dangerObject.put("averageSpeedRelation", averageSpeedRelation);
        }

        // Only the -300 marker goes to the server, so local rating values from
        // dangerFromParseObject are never sent back.
        if (rating == -300) {
            dangerObject.put("rating", rating);
        }

        return dangerObject;
    }

    /**
     * A report needs a server id, so a danger that has not been saved cannot be reported.
     */
    public boolean isAllowsToReportError() {
        return isValidObjectIdentifier();
    }

    /**
     * Shallow copy, so later changes to the shared periods list show up in the snapshot too.
     */
    public void rememberCurrentDataBeforeSave() {
        oldDangerForSave = clone();
    }

    /**
     * Returns without calling the handler when parseObject yields null. That happens when the
     * coordinate is missing.
     */
    public void saveInBackground(final ParseActionHandler handler) {
        final ParseObject parseObject = parseObject();
        if (parseObject == null) {
            return;
        }

        Config.getInstance().getAppInfo();
        // getUuid returns "" instead of null, so rows without a uuid simply skip this branch.
        if (this.getUuid().contains("@system")) {
            // Данную опасность сообщил модератор добавить в базу и отправить всем
            parseObject.put("TQbZoTBjIh", "5VZN6HWYtM");
            // Records the current account's UUID as the editor.
            parseObject.put("editedBy", Account.getInstance().getUUID());
            parseObject.put("lockedByModerator", true);
        }

        // Payload of the save notification: this instance under NEW_DANGER_KEY and, if one was
        // remembered, the snapshot under OLD_DANGER_KEY.
        final HashMap<String, Object> userInfo = new HashMap<String, Object>();
        if (oldDangerForSave != null) {
            userInfo.put(OLD_DANGER_KEY, oldDangerForSave);
        }
        userInfo.put(NEW_DANGER_KEY, this);
        // Cleared at once so that a later save without a new remember call does not report a stale
        // snapshot.
        oldDangerForSave = null;
        // saveEventually may queue the write. On success the row is refetched so a newly created
        // danger gets its objectId. The handler is called with the save result before that refetch
        // finishes.
        parseObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    parseObject.fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                objectIdentifier = object.getObjectId();
                            }
                        }
                    });
                }
                if (handler != null) {
                    handler.onParseAction(e);
                }
            }
        });
        // Posted right away, before the server confirms the save, so listeners hear about it even
        // if the save later fails.
        NotificationCenter.getInstance().postNotification("DangerDidSaveOnServer", userInfo);
    }

    /**
     * The owner removes the row. Anyone else only lowers its rating to -300 and saves it through
     * saveInBackground, which posts the save notification instead of the removal one.
     */
    public void deleteInBackground(final ParseActionHandler handler) {
        if (isMyDanger()) {
            final ParseObject parseObject = parseObject();
            if (parseObject == null) {
                return;
            }
            parseObject.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The removal notification carries this danger and is posted only after
                        // the delete succeeds.
                        NotificationCenter.getInstance().postNotification("DangerDidRemoveFromServer", Danger.this);
                    }
                    if (handler != null) {
                        handler.onParseAction(e);
                    }
                }
            });
        } else {
            setModeratorLowRating();
            saveInBackground(handler);
        }
    }

    public void setModeratorLowRating() {
        setRating(-300);
    }

    /**
     * Returns the index of the first period that fits both the server weekday and the seconds
     * since the start of the day, or -1. Example: Tuesday 08:30 gives Calendar day 3, server day 2
     * and 30600 seconds. A period with days [1,2,3], start 28800 and end 36000 matches.
     */
    public int indexOfPeriodForDate(Date date) {
        if (getPeriods().size() == 0) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int gregorianDay = calendar.get(Calendar.DAY_OF_WEEK);
        Integer gregorianDayOfWeek = serverDayOfWeekFromGregorianDayOfWeek(gregorianDay);
        Date dayStart = DateUtils.getDayStart(date);
        long dateSeconds = (date.getTime() - dayStart.getTime()) / 1000;

        for (int i = 0; i < getPeriods().size(); i++) {
            DangerPeriod period = getPeriods().get(i);
            // A period with an empty day list applies on every day.
            if (period.getDays().size() > 0) {
                if (period.getDays().contains(gregorianDayOfWeek) == false) {
                    continue; // not in this day
                }
            }

            // The time window applies only when both bounds are non-negative, and both ends are
            // inclusive. Otherwise the period covers the whole day.
            if (period.getPeriodStart() >= 0 && period.getPeriodEnd() >= 0) {
                if (dateSeconds < period.getPeriodStart() || dateSeconds > period.getPeriodEnd()) {
                    continue; // not in this period of day
                }
            }
            return i; // found
        }
        return -1;
    }

    public DangerPeriod periodForDate(Date date) {
        int index = indexOfPeriodForDate(date);
        if (index < 0) {
            return null;
        }
        return getPeriods().get(index);
    }

    /**
     * A danger that is not regular, or is regular with no periods, is always active. Otherwise it
     * is active only while some period matches the date.
     */
    public boolean isActiveForDate(Date date) {
        if (isRegular() == false) {
            return true;
        }

        if (getPeriods().size() == 0) {
            return true;
        }

        DangerPeriod period = periodForDate(date);
        if (period == null) {
            return false;
        }
        return true;
    }

    /**
     * A matching period's limit wins only when it is above 0. Example: base 60 and a matching
     * period with 40 gives 40; a period limit of 0, or no match, gives 60.
     */
    public int speedLimitForDate(Date date) {
        if (isRegular() == false) {
            return getSpeedLimit();
        }

        DangerPeriod period = periodForDate(date);
        return (period != null && period.getSpeedLimit() > 0) ? period.getSpeedLimit() : getSpeedLimit();
    }

    public boolean isActiveNow() {
        return isActiveForDate(new Date());
    }

    public int currentSpeedLimit() {
        return speedLimitForDate(new Date());
    }

    public DangerType getType() {
        return type;
    }

    public void setType(DangerType type) {
        this.type = type;
    }

    public DangerDirectionType getDirectionType() {
        return directionType;
    }

    public void setDirectionType(DangerDirectionType directionType) {
        this.directionType = directionType;
    }

    public Coord getCoord() {
        return coord;
    }

    public void setCoord(Coord coord) {
        this.coord = coord;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getAverageSpeedLimit() {
        return averageSpeedLimit;
    }

    public void setAverageSpeedLimit(int averageSpeedLimit) {
        this.averageSpeedLimit = averageSpeedLimit;
    }

    public int getRarityClass() {
        return rarityClass;
    }

    public void setRarityClass(int rarityClass) {
        this.rarityClass = rarityClass;
    }

    /**
     * Returns "" instead of null so callers can use the string directly. getUuid and
     * getDescription do the same.
     */
    public String getCameraModel() {
        return cameraModel == null ? "" : cameraModel;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public boolean isValidObjectIdentifier() {
        return isValidDangerObjectIdentifier(objectIdentifier);
    }

    /**
     * Returns the sentinel instead of an invalid or null id.
     */
    public String getObjectIdentifier() {
        return isValidObjectIdentifier()? objectIdentifier : NULL_DANGER_IDENTIFER;
    }

    public void setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    public String getUuid() {
        return uuid == null ? "" : uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getLastConfirmationDate() {
        return lastConfirmationDate;
    }

    public void setLastConfirmationDate(Date lastConfirmationDate) {
        this.lastConfirmationDate = lastConfirmationDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getLastDenialDate() {
        return lastDenialDate;
    }

    public void setLastDenialDate(Date lastDenialDate) {
        this.lastDenialDate = lastDenialDate;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public Double getSpeedWhenAdded() {
        return speedWhenAdded;
    }

    public void setSpeedWhenAdded(Double speedWhenAdded) {
        this.speedWhenAdded = speedWhenAdded;
    }

    public int getVoteDownCount() {
        return voteDownCount;
    }

    public void setVoteDownCount(int voteDownCount) {
        this.voteDownCount = voteDownCount;
    }

    public int getVoteUpCount() {
        return voteUpCount;
    }

    public void setVoteUpCount(int voteUpCount) {
        this.voteUpCount = voteUpCount;
    }

    public boolean isPlacedAtUserDefinedLocation() {
        return placedAtUserDefinedLocation;
    }

    public void setPlacedAtUserDefinedLocation(boolean placedAtUserDefinedLocation) {
        this.placedAtUserDefinedLocation = placedAtUserDefinedLocation;
    }

    public DangerShotType getShotType() {
        return shotType;
    }
    public void setShotType(DangerShotType shotType) {
        this.shotType = shotType;
    }

    public boolean isRegular() {
        return regular;
    }

    public void setRegular(boolean regular) {
        this.regular = regular;
    }

    public ArrayList<DangerPeriod> getPeriods() {
        return periods;
    }

    public void setPeriods(ArrayList<DangerPeriod> periods) {
        this.periods = periods;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
    /**
     * Sets the bit at the flag's value. A flag with value 3 ORs in mask 8 and leaves the other
     * bits alone.
     */
    public void setFlag(DangerFlag flag) {
        flags = flags | (1 << flag.getValue());
    }
    /**
     * Clears only that bit. Clearing a bit that is not set changes nothing.
     */
    public void resetFlag(DangerFlag flag) {
        flags = flags & (~(1 << flag.getValue()));
    }


    public boolean hasFlag(DangerFlag flag) {
        return (flags & (1 << flag.getValue())) != 0;
    }

    /**
     * Tests values 0 to 9 in ascending order, so the list is sorted by value and bits above 9
     * never show up.
     */
    public List<DangerFlag> flagObjects() {
        ArrayList<DangerFlag> result = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            DangerFlag flag = DangerFlag.fromInt(i);
            if (hasFlag(flag)) {
                result.add(flag);
            }
        }
        return result;
    }

    public boolean hasOnlyOneFlag() {
        return flagObjects().size() == 1;
    }

    public boolean hasMultipleFlags() {
        return flagObjects().size() > 1;
    }

    /**
     * Returns the lowest-valued set flag, or NotAFlag when no bit from 0 to 9 is set.
     */
    public DangerFlag singleFlag() {
        List<DangerFlag> flags = flagObjects();
        if (flags.size() == 0) {
            return DangerFlag.NotAFlag;
        } else {
            return flags.get(0);
        }
    }

    /**
     * Ownership means the stored uuid matches the current account. A missing uuid is checked as
     * "".
     */
    public boolean isMyDanger() {
        return Account.getInstance().isMyID(getUuid());
    }

    /**
     * Looked up through getObjectIdentifier, so an unsaved danger is checked under the sentinel
     * id.
     */
    public boolean isInStoplist() {
        return AntiRadarSystem.getInstance().getVoteStoplist().hasEntryForDangerWithIdentifier(getObjectIdentifier());
    }

    /**
     * True when there is no uuid at all, whether null or empty.
     */
    public boolean isDangerFromBinaryDB() {
        return uuid == null || uuid.isEmpty();
    }

    public boolean isVotingEnabled() {
        return AntiRadarSystem.getInstance().getDangerInfo().isVotingEnabledForDangerType(getType());
    }

    /**
     * A StaticCamera with exactly one flag is named after that flag, and one with two or more gets
     * the multifunctional camera string. No flags, or any other type, falls back to the generic
     * text for the type.
     */
    public String getTitle() {
        if (getType() == DangerType.StaticCamera) {
            if (hasOnlyOneFlag()) {
                return AntiRadarSystem.getInstance().getDangerInfo().flagNameForFlag(singleFlag());
            } else if (hasMultipleFlags()) {
                return AntiRadarSystem.getInstance().getString(R.string.MultifunctionalCamera);
            }
        }
        return StringGenerator.stringForText(Text.textWithDangerType(getType()));
    }

    /**
     * Uses the same decision as getTitle, choosing a drawable resource instead of a string.
     */
    public int getImage() {
        if (getType() == DangerType.StaticCamera) {
            if (hasOnlyOneFlag()) {
                return AntiRadarSystem.getInstance().getDangerInfo().imageForDangerFlag(singleFlag());
            } else if (hasMultipleFlags()) {
                return R.drawable.danger_multifunctional_camera;
            }
        }
        return AntiRadarSystem.getInstance().getDangerInfo().imageForDangerType(getType());
    }

    /**
     * The handler gets null when there is no relation, when the fetch returns no object, or when
     * dangerFromParseObject rejects the row. When a relation exists, the handler runs from the
     * fetch callback.
     */
    public void getAverageSpeedRelationDanger(final LoadDangerHandler handler) {
        if (averageSpeedRelation == null) {
            if (handler != null) {
                handler.onHandle(null);
            }
        } else {
            averageSpeedRelation.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    Danger danger = null;
                    if (object != null) {
                        danger = dangerFromParseObject(object);
                    }
                    if (handler != null) {
                        handler.onHandle(danger);
                    }
                }
            });
        }
    }

    public String getAverageSpeedRelationObjectIdentifer() {
        return averageSpeedRelation != null ? averageSpeedRelation.getObjectId() : NULL_DANGER_IDENTIFER;
    }

    /**
     * A null id removes the relation. Any other value becomes a pointer stub, fetched later only
     * when it is needed.
     */
    public void setAverageSpeedRelationObjectIdentifer(String objectIdentifer) {
         if (objectIdentifer != null) {
            averageSpeedRelation =  ParseObject.createWithoutData("Danger", objectIdentifer);
        } else {
             averageSpeedRelation = null;
         }
    }

    /**
     * CloneNotSupportedException cannot occur because the class implements Cloneable, so in
     * practice this never returns null.
     */
    @Override
    public Danger clone() {
        Danger clone = null;
        try {
            clone = (Danger)super.clone();
        } catch (Exception e) {
            // ignore it
        }
        return clone;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!isEqualWithoutSpeedAndType(object)) {
            return false;
        }
        // The helper has already returned false for any object that is not a Danger, so this cast
        // cannot fail.
        Danger danger = (Danger)object;
        if (getSpeedLimit() != danger.getSpeedLimit()) {
            return false;
        }
        if (getAverageSpeedLimit() != danger.getAverageSpeedLimit()) {
            return false;
        }
        return getType() == danger.getType();
    }

    /**
     * Compares the same fields as equals, but matches coordinates within a tolerance of 1 through
     * Coord.equals instead of exactly.
     */
    public boolean isSimilarToDanger(Danger aDanger) {
        if (this.getType() != aDanger.getType()) {
            return false;
        }

        if (getCoord().equals(aDanger.getCoord(), 1.) == false) {
            return false;
        }
        if (getDirectionType() != aDanger.getDirectionType()) {
            return false;
        }
        if (getDirection() != aDanger.getDirection()) {
            return false;
        }
        if (getSpeedLimit() != aDanger.getSpeedLimit()) {
            return false;
        }
        if (getAverageSpeedLimit() != aDanger.getAverageSpeedLimit()) {
            return false;
        }
        return true;
    }

    // Private

    private boolean isEqualWithoutSpeedAndType(Object object) {
        // The same instance is equal to itself, even when its coordinate is null.
        if (super.equals(object)) {
            return true;
        }
        if (object instanceof Danger == false) {
            return false;
        }
        Danger danger = (Danger) object;
        if (getDirectionType() != danger.getDirectionType()) {
            return false;
        }
        if (getDirection() != danger.getDirection()) {
            return false;
        }
        // Two different instances that both lack a coordinate are never equal.
        if (getCoord() == null || danger.getCoord() == null) {
            return false;
        }
        return getCoord().equals(danger.getCoord());
    }

    private int serverDayOfWeekFromGregorianDayOfWeek(int gregorianDayOfWeek) {
        // В GregorianCalendar Воскресенье = 1, Суббота = 7
        // На сервере Воскресенье = 7, Понеделеник = 1, Суббота = 6
        if (gregorianDayOfWeek == 1) {
            return 7;
        }
        return gregorianDayOfWeek - 1;
    }

    /**
     * Receives the loaded danger, or null when it could not be loaded.
     */
    public interface LoadDangerHandler {
        void onHandle(Danger danger);
    }

    /**
     * Keys into the userInfo map posted with "DangerDidSaveOnServer".
     */
    public static final String NEW_DANGER_KEY = "NewDanger";
    public static final String OLD_DANGER_KEY = "OldDanger";
}

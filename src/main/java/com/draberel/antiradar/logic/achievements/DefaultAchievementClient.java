/*
 * Implements AchievementClient on top of Parse. Progress reads and writes go through the user's
 * progress object, fetched by AchievementCloudUserDataFetcher, and so do the world and region
 * ratings. The score scheme, grade scheme and regions come from direct queries on their Parse
 * classes. Each method converts the Parse data into model objects and calls completion with
 * (result, null) on success or (null, error) on failure. Every method accepts a null completion
 * and then just skips the call.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.account.user.UserInfo;
import com.draberel.antiradar.logic.achievements.core.AchievementClient;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultAchievementClient implements AchievementClient {
    private final AchievementCloudUserDataFetcher cloudUserDataFetcher;

    public DefaultAchievementClient() {
        cloudUserDataFetcher = new AchievementCloudUserDataFetcher();
    }

    @Override
    public void getProgressWithHandler(ProgressHandler completion) {
        cloudUserDataFetcher.fetchProgressWithHandler((progressObject, error) -> {
            if (completion != null) {
                if (progressObject != null) {
                    AchievementProgress progress = progressFromObject(progressObject);
                    completion.onHandle(progress, null);

                } else {
                    completion.onHandle(null, error);
                }
            }
        });
    }

    @Override
    public void addProgress(AchievementProgress progress, ProgressHandler completion) {
        // Read-modify-write: the current object is fetched, each nonzero delta is added to its
        // stored value, and the object is saved in the background.
        cloudUserDataFetcher.fetchProgressWithHandler((progressObject, error) -> {
            if (progressObject != null) {
                increaseProgressInObjectWithDoubleDelta(progressObject, "foregroundDistance", progress.getForegroundDistance());
                increaseProgressInObjectWithDoubleDelta(progressObject, "backgroundDistance", progress.getBackgroundDistance());
                increaseProgressInObjectWithDoubleDelta(progressObject, "transferredDistance", progress.getTransferredDistance());
                increaseProgressInObjectWithIntegerDelta(progressObject, "voteCount", progress.getVoteCount());
                increaseProgressInObjectWithIntegerDelta(progressObject, "mobileDangerConfirmationCount", progress.getMobileDangerConfirmationCount());

                // The upgrade flag is only ever written as true; a progress that is not upgraded
                // leaves the stored value as it is.
                if (progress.isUpgraded()) {
                    progressObject.put("isUpgraded", true);
                }

                User user = Account.getInstance().getUser();
                Number regionCode = user != null ? user.getRegionCode() : null;

                // Region is written only once, when the object has none yet; nobody signed in has none.
                if (regionCode != null && !progressObject.containsKey("region")) {
                    progressObject.put("region", regionCode.intValue());
                }

                progressObject.saveInBackground((SaveCallback) e -> {
                    if (e == null) {
                        if (completion != null) {
                            // The totals passed back are read from the saved object, meaning the
                            // old server values plus the deltas; the progress saver uses them as
                            // its new sentProgress.
                            AchievementProgress progress1 = progressFromObject(progressObject);
                            completion.onHandle(progress1, null);
                        }

                    } else {
                        if (completion != null) {
                            completion.onHandle(null, e);
                        }
                    }
                });

            } else {
                if (completion != null) {
                    completion.onHandle(null, error);
                }
            }
        });
    }

    @Override
    public void getScoreSchemeWithHandler(ScoreSchemeHandler completion) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AchievementScoreScheme");

        // getFirstInBackground yields the first object of the class, or a null object with an
        // exception when the query fails or the class is empty.
        query.getFirstInBackground((GetCallback<ParseObject>) (object, e) -> {
            if (completion != null) {
                if (object != null) {
                    AchievementScoreScheme scoreScheme = scoreSchemeFromObject(object);
                    completion.onHandle(scoreScheme, null);

                } else {
                    completion.onHandle(null, e);
                }
            }
        });
    }

    @Override
    public void getRegionsWithHandler(RegionsHandler completion) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AchievementRegion");

        // On success, an empty class gives an empty list, which is passed on as an empty regions
        // list rather than as an error.
        query.findInBackground((FindCallback<ParseObject>) (objects, e) -> {
            if (completion != null) {
                if (objects != null) {
                    List<AchievementRegion> regions = regionsFromObjects(objects);
                    completion.onHandle(regions, null);

                } else {
                    completion.onHandle(null, e);
                }
            }
        });
    }

    @Override
    public void getGradeSchemeWithHandler(GradeSchemeHandler completion) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AchievementGradeScheme");

        query.getFirstInBackground((GetCallback<ParseObject>) (object, e) -> {
            if (completion != null) {
                if (object != null) {
                    AchievementGradeScheme gradeScheme = gradeSchemeFromObject(object);
                    completion.onHandle(gradeScheme, null);

                } else {
                    completion.onHandle(null, e);
                }
            }
        });
    }

    @Override
    public void getWorldRatingWithHandler(RatingHandler completion) {
        cloudUserDataFetcher.fetchWorldRatingWithHandler((ratingTableDict, error) -> {
            if (completion != null) {
                if (ratingTableDict != null) {
                    AchievementRatingTable ratingTable = ratingTableFromDictionary(ratingTableDict);
                    completion.onHandle(ratingTable, null);

                } else {
                    completion.onHandle(null, error);
                }
            }
        });
    }

    @Override
    public void getRegionRatingWithHandler(RatingHandler completion) {
        cloudUserDataFetcher.fetchRegionRatingWithHandler((ratingTableDict, error) -> {
            if (completion != null) {
                if (ratingTableDict != null) {
                    AchievementRatingTable ratingTable = ratingTableFromDictionary(ratingTableDict);
                    completion.onHandle(ratingTable, null);

                } else {
                    completion.onHandle(null, error);
                }
            }
        });
    }

    /**
     * ParseObject getters return 0 or false for missing keys, so a new object with no fields reads
     * as all-zero progress.
     */
    private AchievementProgress progressFromObject(ParseObject object) {
        double foregroundDistance = object.getDouble("foregroundDistance");
        double backgroundDistance = object.getDouble("backgroundDistance");
        double transferredDistance = object.getDouble("transferredDistance");
        int voteCount = object.getInt("voteCount");
        int mobileDangerConfirmationCount = object.getInt("mobileDangerConfirmationCount");
        boolean isUpgraded = object.getBoolean("isUpgraded");

        return new AchievementProgress(foregroundDistance, backgroundDistance, transferredDistance,
                voteCount, mobileDangerConfirmationCount, isUpgraded);
    }

    /**
     * Zero deltas are skipped so untouched keys are not rewritten. Example: stored 12.5 plus a
     * delta of 3.0 writes 15.5.
     */
    private void increaseProgressInObjectWithDoubleDelta(ParseObject object, String key, double delta) {
        if (delta != 0) {
            double value = object.getDouble(key);
            object.put(key, value + delta);
        }
    }

    /**
     * Same as the double variant, but for counts; a missing key starts from 0.
     */
    private void increaseProgressInObjectWithIntegerDelta(ParseObject object, String key, int delta) {
        if (delta != 0) {
            int value = object.getInt(key);
            object.put(key, value + delta);
        }
    }

    private AchievementScoreScheme scoreSchemeFromObject(ParseObject object) {
        int foregroundKilometerWeight = object.getInt("foregroundKilometerWeight");
        int backgroundKilometerWeight = object.getInt("backgroundKilometerWeight");
        int transferredKilometerWeight = object.getInt("transferredKilometerWeight");
        int voteWeight = object.getInt("voteWeight");
        int mobileDangerConfirmationWeight = object.getInt("mobileDangerConfirmationWeight");
        int upgradePointCount = object.getInt("upgradePointCount");

        return new AchievementScoreScheme(foregroundKilometerWeight, backgroundKilometerWeight,
                transferredKilometerWeight, voteWeight, mobileDangerConfirmationWeight, upgradePointCount);
    }

    /**
     * The grade scheme comes from two lists of entry maps plus one map for the upgrade entry, each
     * converted by gradeEntryFromDictionary.
     */
    private AchievementGradeScheme gradeSchemeFromObject(ParseObject object) {
        List<Map<String, Object>> distanceEntriesDicts = object.getList("distanceEntries");
        List<Map<String, Object>> mobileDangerConfirmationEntriesDicts =
                object.getList("mobileDangerConfirmationEntries");
        Map<String, Object> upgradeEntryDict = object.getMap("upgradeEntry");

        List<AchievementGradeEntry> distanceEntries = gradeEntriesFromDictionaries(distanceEntriesDicts);
        List<AchievementGradeEntry> mobileDangerConfirmationEntries = gradeEntriesFromDictionaries(mobileDangerConfirmationEntriesDicts);
        AchievementGradeEntry upgradeEntry = gradeEntryFromDictionary(upgradeEntryDict);

        return new AchievementGradeScheme(distanceEntries, mobileDangerConfirmationEntries, upgradeEntry);
    }

    private List<AchievementGradeEntry> gradeEntriesFromDictionaries(List<Map<String, Object>> dicts) {
        ArrayList<AchievementGradeEntry> gradeEntries = new ArrayList<>();

        for (Map<String, Object> dict : dicts) {
            AchievementGradeEntry entry = gradeEntryFromDictionary(dict);
            gradeEntries.add(entry);
        }

        return gradeEntries;
    }

    /**
     * value is cast to Integer as stored, and imageURL is optional. URI.create throws on a
     * malformed or null string; that exception is caught and logged, and imageURL stays null.
     */
    private AchievementGradeEntry gradeEntryFromDictionary(Map<String, Object> dict) {
        Integer value = (Integer) dict.get("value");
        Map<String, String> localizableTitle = (Map<String, String>) dict.get("localizableTitle");

        URI imageURL = null;

        if (dict.containsKey("imageURL")) {
            String imageURLString = (String) dict.get("imageURL");

            try {
                imageURL = URI.create(imageURLString);

            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }

        return new AchievementGradeEntry(value, localizableTitle, imageURL);
    }

    private List<AchievementRegion> regionsFromObjects(List<ParseObject> objects) {
        ArrayList<AchievementRegion> regions = new ArrayList<>();

        for (ParseObject object : objects) {
            AchievementRegion region = regionFromObject(object);
            regions.add(region);
        }

        return regions;
    }

    private AchievementRegion regionFromObject(ParseObject object) {
        int code = object.getInt("code");
        Map<String, String> localizableTitle = object.getMap("localizableTitle");

        return new AchievementRegion(code, localizableTitle);
    }

    /**
     * The dictionary must have a "leaders" list of Parse objects and an Integer "userPosition",
     * which is unboxed into the table's int.
     */
    private AchievementRatingTable ratingTableFromDictionary(Map<String, Object> dictionary) {
        List<ParseObject> entryObjects = (List<ParseObject>) dictionary.get("leaders");
        Integer userPosition = (Integer) dictionary.get("userPosition");

        List<AchievementRatingTableEntry> entries = ratingTableEntriesFromObjects(entryObjects);
        AchievementRatingTable ratingTable = new AchievementRatingTable(entries, userPosition);

        return ratingTable;
    }

    private List<AchievementRatingTableEntry> ratingTableEntriesFromObjects(List<ParseObject> objects) {
        ArrayList<AchievementRatingTableEntry> ratingTableEntries = new ArrayList<>();

        for (ParseObject object : objects) {
            AchievementRatingTableEntry ratingTableEntry = ratingTableEntryFromObject(object);
            ratingTableEntries.add(ratingTableEntry);
        }

        return ratingTableEntries;
    }

    private AchievementRatingTableEntry ratingTableEntryFromObject(ParseObject object) {
        // The display name comes from the user linked through the entry's userInfo pointer.
        UserInfo userInfo = UserInfo.fromParseObject(object.getParseObject("userInfo"));

        String name = User.fromParseUser(userInfo.getUser()).getNameForRatingTable();

        if (name == null || name.length() == 0) {
            name = "user";
        }

        // The progress keys and "region" are read from the same object as the user's own progress,
        // so a row without a region gets 0.
        int region = object.getInt("region");

        AchievementProgress progress = progressFromObject(object);

        return new AchievementRatingTableEntry(name, progress, region);
    }
}

/*
 * Answers per-type and per-flag questions about road dangers. It builds resource names from a type
 * or flag value to find localized names and drawable ids, and it holds fixed rules for speed
 * limits and camera groups. It also decides whether a danger should be shown or spoken. The show
 * and speak checks read user toggles from the default shared preferences, while the rating, rarity
 * and lifetime thresholds come from the AntiRadarSystem settings singleton. Voting, spoken limits,
 * time stamps, gender and the fallback id come from a DangerInfoXml that the constructor parses.
 */
package com.draberel.antiradar.logic.danger.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class DangerInfo
{
    /**
     * Each construction parses the dangers XML resource again through DangerInfoXml; a parse error
     * is only logged there, and lookups then fall back to false or null.
     */
    public DangerInfo(Context context)
    {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        dangerInfoXml = new DangerInfoXml(context);
    }

    /**
     * Localized labels for the three shot directions, in the fixed order front, back, both.
     */
    public List<String> shotTypesNames()
    {
        ArrayList<String> shots = new ArrayList<>();
        shots.add(context.getString(R.string.to_front));
        shots.add(context.getString(R.string.to_back));
        shots.add(context.getString(R.string.both));
        return shots;
    }

    /**
     * Localized flag names indexed by DangerFlag value: flagNameForFlag reads entry n for a flag
     * whose value is n, so this order must match the flag values, and shortAdditionalFlagsNames
     * must keep the same order.
     */
    public List<String> additionalFlagsNames()
    {
        ArrayList<String> flags = new ArrayList<>();
        flags.add(context.getString(R.string.danger_flag_RoadsideControl));
        flags.add(context.getString(R.string.danger_flag_PassingControl));
        flags.add(context.getString(R.string.danger_flag_LaneControl));
        flags.add(context.getString(R.string.danger_flag_LorryControl));
        flags.add(context.getString(R.string.danger_flag_CrosswalkControl));
        flags.add(context.getString(R.string.danger_flag_PublicTransportControl));
        flags.add(context.getString(R.string.danger_flag_StoplineControl));
        flags.add(context.getString(R.string.danger_flag_CrossroadControl));
        flags.add(context.getString(R.string.danger_flag_ParkingControl));
        flags.add(context.getString(R.string.danger_flag_MarkingControl));
        return flags;
    }

    /**
     * Returns false only for OtherDangers, Accident, RoadWorks and SpeedBump; every other listed
     * type, and any type not in the switch, ends in true.
     */
    public boolean shouldEnableSpeedLimitForDangerType(DangerType type)
    {
        switch (type)
        {
            case VideoMonitoring:
            case BadRoad:
            case DangerousTurn:
            case DangerousCrossroads:
            case DangerousCrosswalk:
                return true;

            case RedLightCamera:
            case StaticCamera:
            case EmbeddedCamera:
            case SpeedCamera:
            case Ambush:
            case Videoblock:
            case DummyCamera:
            case MobileCamera:
            case LaneControlCamera:
                return true;

            case OtherDangers:
            case Accident:
            case RoadWorks:
            case SpeedBump:
                return false;
        }
        return true;
    }

    /**
     * Returns false only for Ambush, DummyCamera, VideoMonitoring, BadRoad and the dangerous turn,
     * crossroads and crosswalk types; all others, listed or not, start with a limit set.
     * VideoMonitoring, for example, has a limit enabled by the method above but not set at first.
     */
    public boolean shouldInitiallySetSpeedLimitForDangerType(DangerType type)
    {
        switch (type)
        {
            case RedLightCamera:
            case StaticCamera:
            case EmbeddedCamera:
            case SpeedCamera:
                return true;

            case Ambush:
            case DummyCamera:
            case VideoMonitoring:
            case BadRoad:
            case DangerousTurn:
            case DangerousCrossroads:
            case DangerousCrosswalk:
                return false;

            case Videoblock:
            case MobileCamera:
            case LaneControlCamera:
                return true;

            case OtherDangers:
            case Accident:
            case RoadWorks:
            case SpeedBump:
                return true;
        }
        return true;
    }

    /**
     * Red light, static, embedded, speed, mobile and lane control cameras plus Videoblock count as
     * cameras; DummyCamera and SpeedCameraEnd do not.
     */
    public static boolean isCamera(DangerType type)
    {
        switch (type)
        {
            case RedLightCamera:
            case StaticCamera:
            case EmbeddedCamera:
            case SpeedCamera:
            case MobileCamera:
            case LaneControlCamera:
            case Videoblock:
                return true;

            default:
                return false;
        }
    }

    /**
     * Unlike isCamera, this groups SpeedCameraEnd with the static and speed cameras.
     */
    public static boolean isStaticCamera(DangerType type)
    {
        switch (type)
        {
            case StaticCamera:
            case SpeedCamera:
            case SpeedCameraEnd:
                return true;

            default:
                return false;
        }
    }

    /**
     * True only for Accident, RoadWorks, Ambush and MobileCamera; the listed camera cases return
     * the same false as the default.
     */
    public static boolean isDynamicObject(DangerType type)
    {
        switch (type)
        {
            case Accident:
            case RoadWorks:
            case Ambush:
            case MobileCamera:
                return true;

            case RedLightCamera:
            case StaticCamera:
            case EmbeddedCamera:
            case SpeedCamera:
            case LaneControlCamera:
            case DummyCamera:
                return false;

            default:
                return false;
        }
    }

    /**
     * Filters run in order: type, flags, rating, then rarity and lifetime, stopping at the first
     * one that rejects; the user's own dangers skip all of them. Example: a MobileCamera whose
     * type toggle is on and whose rating passes is still hidden when both its rarity and lifetime
     * checks fail.
     */
    public boolean shouldDisplayDanger(Danger danger)
    {
        if (danger.isMyDanger())
        {
            return true;
        }

        if (!checkDangerWithType(danger.getType(), SHOULD_DISPLAY_DANGER_TYPE_PREFIX))
        {
            return false;
        }
        else if (!checkFlagsForDanger(danger, SHOULD_DISPLAY_DANGER_FLAG_PREFIX))
        {
            return false;
        }
        else if (!checkRatingForDanger(danger))
        {
            return false;
        }

        return checkRarityAndLifeTime(danger);
    }

    /**
     * Unlike display, speech has no own-danger bypass and ignores rating, rarity and lifetime;
     * only the speak toggles for type and flags decide.
     */
    public boolean shouldSpeakDanger(Danger danger)
    {
        if (!checkDangerWithType(danger.getType(), SHOULD_SPEAK_DANGER_TYPE_PREFIX))
        {
            return false;
        }

        return checkFlagsForDanger(danger, SHOULD_SPEAK_DANGER_FLAG_PREFIX);
    }

    public boolean isVotingEnabledForDangerType(DangerType type)
    {
        return dangerInfoXml.isVotingEnabled(type);
    }

    public boolean shouldSpeakLimitForDangerType(DangerType type)
    {
        return dangerInfoXml.isShouldSpeakLimit(type);
    }

    public boolean isTimeStampNeeded(DangerType type)
    {
        return dangerInfoXml.isShowTimeStamp(type);
    }

    public Integer getDangerGender(DangerType type)
    {
        return dangerInfoXml.getGender(type);
    }

    public String getDangerId(DangerType type)
    {
        return dangerInfoXml.getId(type);
    }

    /**
     * Maps the XML gender values 0 to 3 onto the female, male, many and other "possible" strings.
     * A type with no item, no gender or any other number gets an empty string.
     */
    public String possiblePrefixForDangerType(DangerType type)
    {
        Integer gender = getDangerGender(type);
        if (gender != null)
        {
            switch (gender)
            {
                case 0:
                    return context.getString(R.string.possible_female);
                case 1:
                    return context.getString(R.string.possible_male);
                case 2:
                    return context.getString(R.string.possible_many);
                case 3:
                    return context.getString(R.string.possible_other);
            }
        }

        return "";
    }

    /**
     * Builds a drawable name from the type value, so value 7 gives "danger_7"; getIdentifier
     * returns 0 when no such drawable exists.
     */
    public int imageForDangerType(DangerType type)
    {
        String name = "danger_" + type.getValue();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The image id is lower-cased, so an id "Lane" resolves to the drawable "dangerflag_lane"; 0
     * means it was not found.
     */
    public int imageForDangerFlag(DangerFlag flag)
    {
        String name = "dangerflag_" + flag.getImageId().toLowerCase();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Falls back in three steps: first the string resource dangers_info_name_<value>, then the id
     * from the XML, then the generic unknown type text.
     */
    public String friendlyNameForDangerType(DangerType type)
    {
        String id = "dangers_info_name_" + type.getValue();
        int strId = context.getResources().getIdentifier(id, "string", context.getPackageName());

        String name = "";
        if (strId != 0)
        {
            name = context.getString(strId);
        }
        if (name.length() == 0)
        {
            name = getDangerId(type);
        }
        // getDangerId returns null when the XML has no item or no id for this type.
        if (name == null || name.length() == 0)
        {
            name = context.getString(R.string.unknown_type);
        }
        return name;
    }

    /**
     * Gives an empty string when no short name resource exists; unlike friendlyNameForDangerType
     * there is no fallback.
     */
    public String shortNameForDangerWithType(DangerType type)
    {
        String id = "dangers_info_name_short_" + type.getValue();
        int strId = context.getResources().getIdentifier(id, "string", context.getPackageName());
        if (strId != 0)
        {
            return context.getString(strId);
        }
        return "";
    }

    /**
     * Uses the same lookup with the with_speed_limit prefix and gives an empty string when the
     * resource is absent.
     */
    public String nameWithSpeedLimitForDangerWithType(DangerType type)
    {
        String id = "dangers_info_name_with_speed_limit_" + type.getValue();
        int strId = context.getResources().getIdentifier(id, "string", context.getPackageName());
        if (strId != 0)
        {
            return context.getString(strId);
        }
        return "";
    }

    public String flagNameForFlag(DangerFlag flag)
    {
        return flagNameForFlagInNameSpace(flag, additionalFlagsNames());
    }

    public String shortFlagNameForFlag(DangerFlag flag)
    {
        return flagNameForFlagInNameSpace(flag, shortAdditionalFlagsNames());
    }

    /**
     * The flag value is the list index: with ten names, value 9 returns the last entry and a value
     * of 10 or more returns "Wrong flag".
     */
    private String flagNameForFlagInNameSpace(DangerFlag flag, List<String> names)
    {
        if (flag.getValue() >= names.size())
        {
            return "Wrong flag";
        }
        return names.get(flag.getValue());
    }

    private List<String> shortAdditionalFlagsNames()
    {
        ArrayList<String> flags = new ArrayList<>();
        flags.add(context.getString(R.string.danger_flag_short_RoadsideControl));
        flags.add(context.getString(R.string.danger_flag_short_PassingControl));
        flags.add(context.getString(R.string.danger_flag_short_LaneControl));
        flags.add(context.getString(R.string.danger_flag_short_LorryControl));
        flags.add(context.getString(R.string.danger_flag_short_CrosswalkControl));
        flags.add(context.getString(R.string.danger_flag_short_PublicTransportControl));
        flags.add(context.getString(R.string.danger_flag_short_StoplineControl));
        flags.add(context.getString(R.string.danger_flag_short_CrossroadControl));
        flags.add(context.getString(R.string.danger_flag_short_ParkingControl));
        flags.add(context.getString(R.string.danger_flag_short_MarkingControl));
        return flags;
    }

    /**
     * Reads the key built from the prefix plus the type value, defaulting to enabled, so
     * "should_display_danger_type_" plus 3 gives "should_display_danger_type_3". StaticCamera
     * can't be switched off here; it is filtered per flag in checkFlagsForDanger instead.
     */
    private boolean checkDangerWithType(DangerType type, String typePrefix)
    {
        if (type == DangerType.StaticCamera)
        {
            return true;
        }
        // The end of a speed camera zone follows the setting of the speed camera itself
        if (type == DangerType.SpeedCameraEnd)
        {
            return checkDangerWithType(DangerType.SpeedCamera, typePrefix);
        }

        String key = typePrefix + type.getValue();
        return settings.getBoolean(key, true);
    }

    /**
     * A static camera passes if it has no limit and no flags, or if it has a speed limit and the
     * SpeedControl toggle is on, or if any flag it carries has its toggle on. Example: limit 60
     * with SpeedControl off and only a lane flag whose toggle is off returns false.
     */
    private boolean checkFlagsForDanger(Danger danger, String flagPrefix)
    {
        // Only static cameras are filtered by their control flags
        if (danger.getType() != DangerType.StaticCamera)
        {
            return true;
        }

        // With nothing to filter on, a plain static camera is always kept.
        if (danger.getSpeedLimit() == 0 && danger.getFlags() == 0)
        {
            return true;
        }

        String key = flagPrefix + "SpeedControl";
        if (danger.getSpeedLimit() != 0)
        {
            if (settings.getBoolean(key, true))
            {
                return true;
            }
        }
        // One enabled flag is enough, and a toggle that was never set counts as on.
        for (DangerFlag flag : DangerFlag.values())
        {
            if (danger.hasFlag(flag))
            {
                key = flagPrefix + flag.getId();
                if (settings.getBoolean(key, true))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Example: with a minimum rating of 3, a rating of 2 is rejected and 3 passes; the user's own
     * dangers are never rejected.
     */
    private boolean checkRatingForDanger(Danger danger)
    {
        if (danger.isMyDanger())
        {
            return true;
        }

        int minimumRating = AntiRadarSystem.getInstance().getSettings().getTrackerMinimumRating();

        // -1 means the minimum rating filter is off
        if (minimumRating != -1 &&
            danger.getRating() < minimumRating)
        {
            return false;
        }
        return true;
    }

    /**
     * Only mobile cameras and ambushes are filtered here; all other types pass. Such a danger is
     * shown if rarity filtering is on and its class reaches the threshold. Otherwise it is shown
     * if lifetime filtering is on, its last confirmation came after its last denial, and that
     * confirmation is younger than the lifetime. With both filters off it is hidden.
     */
    private boolean checkRarityAndLifeTime(Danger danger)
    {
        if (!(danger.getType() == DangerType.MobileCamera ||
              danger.getType() == DangerType.Ambush))
        {
            return true;
        }

        boolean rarityClassEnabled = AntiRadarSystem.getInstance().getSettings().isMobileDangerRarityClassEnabled();
        int rarityClass = AntiRadarSystem.getInstance().getSettings().getMobileDangerRarityClass();
        if (rarityClassEnabled && danger.getRarityClass() >= rarityClass)
        {
            return true;
        }

        boolean livingEnabled = AntiRadarSystem.getInstance().getSettings().isMobileDangersLifeTimeEnabled();
        if (livingEnabled && danger.getLastDenialDate().getTime() < danger.getLastConfirmationDate().getTime())
        {
            // The lifetime setting is in hours: 2 gives 2 * 60 * 60 * 1000 = 7,200,000 ms, so a
            // confirmation made 1 hour ago is still shown.
            long mobileDangersLiveTimeInMilliseconds = AntiRadarSystem.getInstance().getSettings().getMobileDangersLifeTime() * 60 * 60 * 1000;
            if (System.currentTimeMillis() - danger.getLastConfirmationDate().getTime() < mobileDangersLiveTimeInMilliseconds)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Used for every string and resource lookup.
     */
    private final Context context;
    /**
     * Default shared preferences that hold the per-type and per-flag display and speak toggles.
     */
    private final SharedPreferences settings;
    private final DangerInfoXml dangerInfoXml;


    /**
     * A key is one of these prefixes plus a type value, a flag id, or "SpeedControl" for the speed
     * limit toggle.
     */
    private static final String SHOULD_DISPLAY_DANGER_TYPE_PREFIX = "should_display_danger_type_";
    private static final String SHOULD_SPEAK_DANGER_TYPE_PREFIX = "should_speak_danger_type_";
    private static final String SHOULD_DISPLAY_DANGER_FLAG_PREFIX = "should_display_danger_flag_";
    private static final String SHOULD_SPEAK_DANGER_FLAG_PREFIX = "should_speak_danger_flag_";
}

/*
 * Builds the ordered list of parts (phrases, numbers and separators) that describes a danger or a
 * danger type for a screen, audio or alert message in one language. Callers create a Text and call
 * constructForDanger or constructForDangerType. These choose phrase keys from the danger's type,
 * speed limit, camera model, flags and shot type, and add them through the add methods. Separators
 * are deferred: addSeparatorWithType only records the strongest pending one in lastSeparatorType,
 * and addContentPart writes it just before the next phrase or number, so a text never starts with
 * a separator and weaker separators merge into stronger ones. Shared phrases come from a bundle
 * source; type-specific names come from a per-type dictionary source.
 */
package com.draberel.antiradar.logic.audio_service.text_parts;

import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerCameraModel;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class Text {

    // Lower value means higher separator priority
    private final static int TextPartSeparatorPriorityHighest = 0;

    /**
     * Declared in the same order as the integer codes 0 to 3 that keyWithGenderPostfixFromKey
     * turns into key suffixes.
     */
    public enum Gender {
        Female,
        Male,
        Many,
        Other
    }

    private final String languageCode;
    private final List<TextPart> parts;
    /**
     * Separator waiting to be written before the next content part; it is reset to Space each time
     * a separator is actually written, so plain word spacing is the default.
     */
    private TextPart.SeparatorType lastSeparatorType = TextPart.SeparatorType.Space;

    public Text(String languageCode) {
        this.languageCode = languageCode;
        parts = new ArrayList<>();
    }

    /**
     * Builds a name-only text for the type in the current system language, through the no-argument
     * constructor.
     */
    public static Text textWithDangerType(DangerType type) {
        Text text = new Text();

        text.constructForDangerType(type);

        return text;
    }

    /**
     * Reads the language from the AntiRadarSystem singleton once; the field is final, so a later
     * language change does not affect a Text already built.
     */
    public Text() {
        this(AntiRadarSystem.getInstance().getCurrentLanguage());
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<TextPart> getParts() {
        return parts;
    }

    /**
     * Two texts are equal when they hold equal parts in the same order and the same language code;
     * the pending separator is not compared.
     */
    @Override
    public boolean equals(Object object) {
        if(object == null) {
            return false;
        }

        // Object.equals is identity, so this is a shortcut for the same instance.
        if (super.equals(object)) {
            return true;
        }

        if ((object instanceof Text) == false) {
            return false;
        }

        Text otherText = (Text)object;

        if (parts.size() != otherText.parts.size()) {
            return false;
        }

        for (int index = 0; index < parts.size(); index++) {
            final TextPart part = parts.get(index);
            final TextPart otherPart = otherText.parts.get(index);

            if (part.equals(otherPart) == false) {
                return false;
            }
        }

        if (languageCode.equals(otherText.languageCode) == false) {
            return false;
        }

        return true;
    }

    public void addPhraseWithKey(String key, TextPartPhraseSource source) {
        TextPart part = TextPart.phraseWithKey(key, source);

        addContentPart(part);
    }

    public void addNumberWithValue(int value) {
        TextPart part = TextPart.numberWithValue(value);

        addContentPart(part);
    }

    /**
     * Adds the number, a joining space, then the noun in the plural form chosen for the value and
     * language; for example, 3 with base key Meter in Russian gives 3 followed by MeterForm1.
     */
    public void addQuantityWithValue(int value, String baseKey, TextPartPhraseSource source) {
        addNumberWithValue(value);
        addJoiningSpace();

        String correctKey = decoratedKeyFromKey(baseKey, value, languageCode);

        addPhraseWithKey(correctKey, source);
    }

    /**
     * Ignored while the text is empty. A Period is written at once; any other type replaces the
     * pending one only if it ranks higher. For example, a pending JoiningSpace becomes a Comma
     * when a Comma is added, but a pending Comma stays a Comma when a JoiningSpace is added.
     */
    public void addSeparatorWithType(TextPart.SeparatorType type) {
        if (parts.size() == 0) {
            return;
        }

        TextPart.SeparatorType currentSeparatorType = this.lastSeparatorType;
        int currentPriority = priorityForSeparatorWithType(currentSeparatorType);

        int priority = priorityForSeparatorWithType(type);

        if (priority == TextPartSeparatorPriorityHighest) {
            TextPart part = TextPart.separatorWithType(type);
            parts.add(part);
            // After a period is written, the next content part is still preceded by a plain space.
            this.lastSeparatorType = TextPart.SeparatorType.Space;
        } else if (priority < currentPriority) {
            // Override with higher priority separator
            this.lastSeparatorType = type;
        }
    }

    public void addJoiningSpace() {
        addSeparatorWithType(TextPart.SeparatorType.JoiningSpace);
    }

    public void addComma() {
        addSeparatorWithType(TextPart.SeparatorType.Comma);
    }

    public void addPeriod() {
        addSeparatorWithType(TextPart.SeparatorType.Period);
    }

    public void clear() {
        parts.clear();
    }

    /**
     * Creates a new bundle-based source on each call; these keys name shared danger-table phrases
     * such as Distance or Meter.
     */
    public void addPhraseFromDangerTableWithKey(String key) {
        TextPartPhraseSource source = new BundleTextPartPhraseSource();
        addPhraseWithKey(key, source);
    }

    public void addQuantityFromDangerTableWithValue(int value, String baseKey) {
        TextPartPhraseSource source = new BundleTextPartPhraseSource();
        addQuantityWithValue(value, baseKey, source);
    }

    /**
     * Looks the key up in the dictionary source built from the type's danger id, so Name resolves
     * to that type's own name.
     */
    public void addPhraseWithKey(String key, DangerType type) {
        TextPartPhraseSource source = phraseSourceForDangerType(type);
        addPhraseWithKey(key, source);
    }

    public void addEndOfSpeedCameraSectionPhrase() {
        addPhraseFromDangerTableWithKey("EndOfSpeedCameraSection");
    }

    /**
     * A type whose dictionary has no Name string in this text's language falls back to the shared
     * SpeedCameraEndName for speed-end cameras and to UnknownDanger for every other type.
     */
    public void constructForDangerType(DangerType type) {
        if (hasPhraseWithKey("Name", type)) {
            addPhraseWithKey("Name", type);
        } else if (type == DangerType.SpeedCameraEnd) {
            addPhraseFromDangerTableWithKey("SpeedCameraEndName");
        } else {
            addPhraseFromDangerTableWithKey("UnknownDanger");
        }
    }

    /**
     * Screen texts get an optional Next and Possible prefix, then the description. Audio texts do
     * the same, but outside the Final phase they may insert the rounded distance before the
     * Possible prefix. Alert texts put the description first and end with the distance, separated
     * by a comma.
     */
    public void constructForDanger(Danger danger, double distance, DangerTextContext context) {
        switch (context.getMessageType()) {
            case Screen:
                if (context.isNextDanger()) {
                    addNextPhrase();
                }

                if (context.isAddConfirmationStatus()) {
                    addPossiblePhraseIfNeededForDanger(danger);
                }

                addDescriptionForDanger(danger, context);
                break;
            case Audio:
                if (context.isNextDanger()) {
                    addNextPhrase();
                }

                if (context.getAudioMessagePhase() != DangerTextContext.AudioMessagePhase.Final) {
                    if (context.isSpeakDistance()) {
                        addDistanceForAudioMessageTypeWithValue(distance);
                    }

                    if (context.isAddConfirmationStatus()) {
                        addPossiblePhraseIfNeededForDanger(danger);
                    }
                }

                addDescriptionForDanger(danger, context);
                break;
            case Alert:
                addDescriptionForDanger(danger, context);
                addDistanceForAlertMessageTypeWithValue(distance);
                break;
        }
    }

    /**
     * Rounds down to a step that grows with distance, but never goes below 10 m: 4 m gives 10, 57
     * m gives 50, and 345 m gives 300.
     */
    private void addDistanceForAlertMessageTypeWithValue(double distance) {
        double rounded = 0;

        if (distance < 10) {
            final double step = 10;

            rounded = step;
        } else if (distance < 100) {
            final double step = 10;

            rounded = ((int)(distance / step)) * step;
        } else {
            final double step = 100;

            rounded = ((int)(distance / step)) * step;
        }

        addComma();
        addPhraseFromDangerTableWithKey("Distance");
        addQuantityFromDangerTableWithValue((int)rounded, "Meter");
    }

    /**
     * Announces the distance left after the 40 m needed to speak the instruction, floored to whole
     * 100 m; under 140 m nothing is added. For example, 1290 m leaves 1250, floored to 1200 and
     * spoken as Kilometer then 200 meters. 2540 m gives 2 kilometers and 500 meters, and 3040 m
     * gives 3 kilometers with the zero meters left out.
     */
    private void addDistanceForAudioMessageTypeWithValue(double distance) {
        final double kTTSInstructionDistance = 40;
        final double kTTSStepDistance = 100;

        final double distanceAfter = distance - kTTSInstructionDistance; // 40

        if (distanceAfter < kTTSStepDistance) { // 100
            return ;
        }

        int rounded = ((int)(distanceAfter / kTTSStepDistance)) * ((int)kTTSStepDistance);

        addPhraseFromDangerTableWithKey("DistanceAfter");
        addJoiningSpace();

        if (rounded < 1000) {
            addQuantityFromDangerTableWithValue(rounded, "Meter");
        } else {
            int kilometers = rounded / 1000;
            int meters = rounded % 1000;

            // For exactly one kilometer only the Kilometer phrase is added, without the number.
            if (kilometers == 1) {
                addPhraseFromDangerTableWithKey("Kilometer");
            } else {
                addQuantityFromDangerTableWithValue(kilometers, "Kilometer");
            }

            if (meters > 0) {
                addJoiningSpace();
                addQuantityFromDangerTableWithValue(meters, "Meter");
            }
        }
    }

    /**
     * Speed limit signs in audio texts get just Limit and the number. Every other case is built in
     * four steps: a name, the spoken limit, a suffix based on the type or flags, and the shot
     * direction.
     */
    private void addDescriptionForDanger(Danger danger, DangerTextContext context) {
        int currentSpeedLimit = danger.currentSpeedLimit();

        if (danger.getType() == DangerType.SpeedLimitSign &&
                context.getMessageType() == DangerTextContext.MessageType.Audio) {
            addPhraseFromDangerTableWithKey("Limit");
            addJoiningSpace();
            addNumberWithValue(currentSpeedLimit);

            return;
        }

        // The limit is spoken only when the danger carries a nonzero limit and its type allows it.
        boolean needSpeakLimit = currentSpeedLimit != 0 && shouldSpeakLimitForDangerWithType(danger.getType());

        String modelKey = null;

        // A null modelKey comes either from the context not using camera models or from an
        // unmapped model; it sends the name choice to the later branches.
        if (context.isUseCameraModel()) {
            modelKey = keyForCameraModel(danger.getCameraModel());
        }

        // A mapped camera model replaces the type name; dummy cameras still get their own name in
        // front of the model.
        if (modelKey != null) {
            if (danger.getType() == DangerType.DummyCamera) {
                addPhraseWithKey("Name", DangerType.DummyCamera);
            }

            addPhraseFromDangerTableWithKey(modelKey);
        } else if (!needSpeakLimit && danger.getType() == DangerType.SpeedCameraEnd) {
            addPhraseFromDangerTableWithKey("SpeedCameraEndName");
        } else if (shouldUseCommonShortCameraNameForDangerWithType(danger.getType())) {
            addPhraseFromDangerTableWithKey("CameraShort");
            addJoiningSpace();
        } else if (hasPhraseWithKey("Name", danger.getType())) {
            addPhraseWithKey("Name", danger.getType());
        } else {
            addPhraseFromDangerTableWithKey("UnknownDanger");
        }

        if (needSpeakLimit) {
            addPhraseFromDangerTableWithKey("LimitShort");
            addJoiningSpace();
            addNumberWithValue(currentSpeedLimit);
        }

        // Suffixes add what the model or short name left out: the video-monitoring name after a
        // model, or the end-of-section name after a limit or model. Otherwise speed cameras get a
        // begin phrase (the Plus variant after a limit), and other types get their control flags.
        if (modelKey != null && danger.getType() == DangerType.VideoMonitoring) {
            addComma();
            addPhraseWithKey("Name", DangerType.VideoMonitoring);
        } else if ((needSpeakLimit || (modelKey != null)) && danger.getType() == DangerType.SpeedCameraEnd) {
            addComma();
            addPhraseFromDangerTableWithKey("SpeedCameraEndName");
        } else if (danger.getType() == DangerType.SpeedCamera) {
            if (needSpeakLimit) {
                addPhraseFromDangerTableWithKey("SpeedCameraBeginPlus");
            } else {
                addPhraseFromDangerTableWithKey("SpeedCameraBegin");
            }
        } else if (danger.getFlags() != 0) {
            addFlagsForDanger(danger, needSpeakLimit);
        }

        // Shot direction comes last, after a comma; any other shot type adds nothing.
        if (danger.getShotType() == DangerShotType.Back) {
            addComma();
            addPhraseFromDangerTableWithKey("ShotBack");
        } else if (danger.getShotType() == DangerShotType.Both) {
            addComma();
            addPhraseFromDangerTableWithKey("ShotFrontAndBack");
        }
    }

    /**
     * Speed-end cameras always qualify; other types defer to the danger info database.
     */
    private boolean shouldSpeakLimitForDangerWithType(DangerType type) {
        if (type == DangerType.SpeedCameraEnd) {
            return true;
        }

        final DangerInfo dataBase = AntiRadarSystem.getInstance().getDangerInfo();

        return dataBase.shouldSpeakLimitForDangerType(type);
    }

    private boolean shouldUseCommonShortCameraNameForDangerWithType(DangerType type) {
        switch (type) {
            case StaticCamera:
            case SpeedCamera:
            case SpeedCameraEnd:
                return true;
            default:
                return false;
        }
    }

    /**
     * The array fixes the spoken order, whatever order the flags have on the danger. With a spoken
     * limit each key gains Plus before any Next; for example, RoadsideControl and Parking give
     * RoadsideControlPlus, a comma, then ParkingControlPlusNext.
     */
    private void addFlagsForDanger(Danger danger, boolean speakLimit) {
        DangerFlag[] flags = new DangerFlag[]{
                DangerFlag.RoadsideControl,
                DangerFlag.OngoingControl,
                DangerFlag.LaneControl_Reserved,
                DangerFlag.LorryControl,
                DangerFlag.CrosswalkControl,
                DangerFlag.PublicTransportControl,
                DangerFlag.StoplineControl,
                DangerFlag.CrossroadControl,
                DangerFlag.Parking,
                DangerFlag.Marking
        };

        boolean first = true;

        for (DangerFlag flag : flags) {

            if (danger.hasFlag(flag)) {
                String key = keyForDangerFlag(flag);

                if (key != null) {

                    if (speakLimit) {
                        key += "Plus";
                    }

                    if (first) {
                        // First flag uses its plain phrase
                        addPhraseFromDangerTableWithKey(key);
                        first = false;
                    } else {
                        // Following flags use their continuation phrase
                        addComma();
                        addPhraseFromDangerTableWithKey(key + "Next");
                    }
                }
            }
        }
    }

    /**
     * Maps a flag to its phrase key; a flag without a case here gives null and is skipped by
     * addFlagsForDanger.
     */
    private String keyForDangerFlag(DangerFlag flag) {
        switch (flag) {
            case RoadsideControl:
                return "RoadsideControl";
            case OngoingControl:
                return "PassingControl";
            case CrossroadControl:
                return "CrossroadControl";
            case CrosswalkControl:
                return "CrosswalkControl";
            case StoplineControl:
                return "StoplineControl";
            case PublicTransportControl:
                return "PublicTransportControl";
            case Marking:
                return "MarkingControl";
            case Parking:
                return "ParkingControl";
            case LorryControl:
                return "LorryControl";
            case LaneControl_Reserved:
                return "LaneControl";
            default:
                return null;
        }
    }

    /**
     * Parses the model string into DangerCameraModel and returns its phrase key. A model without a
     * case here gives null, which makes addDescriptionForDanger use a type-based name instead.
     */
    private String keyForCameraModel(String model) {
        DangerCameraModel cameraModel = DangerCameraModel.fromString(model);

        switch (cameraModel) {
            case Kris:
                return "ModelKris";
            case Strelka:
                return "ModelStrelka";
            case Vokord:
                return "ModelVokord";
            case VokordCyclop:
                return "ModelVokordTsiclop";
            case Avtodoria:
                return "ModelAvtodoria";
            case Sphinks:
                return "ModelSfinx";
            case Odissey:
                return "ModelOdissey";
            case Kordon:
                return "ModelKordon";
            case Arena:
                return "ModelArena";
            case Potok:
                return "ModelPotok";
            case MultiradarSD580:
                return "ModelMultaRadarSD580";
            case Multiradar:
                return "ModelMultaRadar";
            case AutoUragan:
                return "ModelAvtouragan";
            case Krechet:
                return "ModelKrechet";
            case Integra:
                return "ModelIntegra";
            case PKS4:
                return "ModelPKS4";
            case Uragan:
                return "ModelUragan";
            case Iskra:
                return "ModelIskra";
            case Mesta2200:
                return "ModelMesta2200";
            case _2000:
                return "ModelMesta2000";
            case Mesta:
                return "ModelMesta";
            case RoadScan:
                return "ModelRoadScan";
            case Poliskan:
                return "ModelPoliscan";
            case KeonA:
                return "ModelKeonA";
            case RedSpeed:
                return "ModelRedSpeed";
            case Traffipax:
                return "ModelTraffipax";
            case AutoPatrol:
                return "ModelAvtoPatrul";
            case TrafficScanner:
                return "ModelTrafficScanner";
            case KrisP:
                return "ModelKrisP";
            case StrelkaM:
                return "ModelStrelkaM";
            case PlatonSystem:
                return "ModelPlatonSystem";
            case Ptolemei:
                return "ModelPtolemei";
            case Bumerang:
                return "ModelBumerang";
            case Oskon:
                return "ModelOskon";
            case StreetFalcon:
                return "ModelStreetFalcon";

            default:
                return null;
        }
    }

    private void addNextPhrase() {
        addPhraseFromDangerTableWithKey("Next");
    }

    /**
     * When the danger's presence is in doubt, adds a gendered Possible word such as
     * PossibleFemale, joined to the description that follows.
     */
    private void addPossiblePhraseIfNeededForDanger(Danger danger) {
        if (isQuestionableDanger(danger)) {
            addPhraseFromDangerTableWithKey(keyWithGenderPostfixFromKey("Possible", danger.getType()));
            addJoiningSpace();
        }
    }

    /**
     * Only dynamic object types not marked as the user's own can be in doubt. Such a danger is in
     * doubt when its last denial is newer than its last confirmation, or when its last
     * confirmation is more than 7,200,000 ms old.
     */
    private boolean isQuestionableDanger(Danger danger) {
        final boolean isDanger = DangerInfo.isDynamicObject(danger.getType());

        if (isDanger == false) {
            return false;
        }
        if (danger.isMyDanger()) {
            return false;
        }
        if (danger.getLastDenialDate().getTime() > danger.getLastConfirmationDate().getTime()) {
            return true;
        }
        if (System.currentTimeMillis() - danger.getLastConfirmationDate().getTime() > 2 * 3600 * 1000) { // 2 hours
            return true;
        }

        return false;
    }

    /**
     * Appends the suffix for the type's gender code from the danger info database; a null or
     * unlisted code leaves the key unchanged.
     */
    private String keyWithGenderPostfixFromKey(String key, DangerType type) {

        final DangerInfo dataBase = AntiRadarSystem.getInstance().getDangerInfo();

        Integer genderValue = dataBase.getDangerGender(type);

        if (genderValue != null) {
            switch (genderValue) {
                case 0: // Female
                    return key + "Female";
                case 1: // Male
                    return key + "Male";
                case 2: // Many
                    return key + "Many";
                case 3: // Other
                    return key + "Other";
            }
        }

        return key;
    }

    /**
     * The phrase counts as present when the type's dictionary source returns a non-null string for
     * the key in this text's language.
     */
    private boolean hasPhraseWithKey(String key, DangerType type) {
        TextPartPhraseSource source = phraseSourceForDangerType(type);

        String phrase = source.stringForKey(key, languageCode);

        return phrase != null;
    }

    /**
     * Builds a fresh source, keyed by the type's danger id, on every lookup.
     */
    private DictionaryTextPartPhraseSource phraseSourceForDangerType(DangerType type) {
        final DangerInfo dataBase = AntiRadarSystem.getInstance().getDangerInfo();

        String dangerID = dataBase.getDangerId(type);

        return new DictionaryTextPartPhraseSource(dangerID, type);
    }

    /**
     * Writes the pending separator before this part only when something already precedes it, then
     * resets the pending type to Space, so content parts added back to back are separated by a
     * space.
     */
    private void addContentPart(TextPart part) {
        int priority = priorityForSeparatorWithType(lastSeparatorType);

        if (priority != TextPartSeparatorPriorityHighest) {
            if (parts.size() != 0) {
                TextPart partSeparator = TextPart.separatorWithType(lastSeparatorType);
                parts.add(partSeparator);
                lastSeparatorType = TextPart.SeparatorType.Space;
            }
        }

        parts.add(part);
    }

    /**
     * The ranks give the override order used by addSeparatorWithType: a comma absorbs a joining
     * space, which in turn absorbs a plain space.
     */
    private int priorityForSeparatorWithType(TextPart.SeparatorType type) {
        switch (type) {
            case Space:
                return 3;
            case JoiningSpace:
                return 2;
            case Comma:
                return 1;
            case Period:
                return TextPartSeparatorPriorityHighest;
            default:
                return -1;
        }
    }

    /**
     * Index 0 keeps the base key; any other index appends Form and the index, so Meter with index
     * 2 becomes MeterForm2.
     */
    private String decoratedKeyFromKey(String key, int value, String languageCode) {
        int postfixIndex = pluralFormIndexForQuantity(value, languageCode);

        if (postfixIndex == 0) {
            return key;
        }

        return key + "Form" + postfixIndex;
    }

    /**
     * Russian: 1, 21 and 101 give 0, but 11 and 111 give 2; values ending in 2 to 4 outside the
     * teens give 1, so 22 gives 1 but 12 gives 2; everything else gives 2. English: 1 gives 0 and
     * any other value gives 1. Other languages always give 0.
     */
    private int pluralFormIndexForQuantity(int value, String languageCode) {
        if (languageCode.startsWith("ru")) {
           if ((value % 10) == 1 && (value % 100) != 11) {
                return 0;
            }

            if ((value % 10) >= 2 && (value % 10) <= 4) {
               if ((value % 100) < 10 || (value % 100) >= 20) {
                    return 1;
                }
            }

            return 2;
        } else if (languageCode.startsWith("en")) {
            if (value == 1) {
                return 0;
            }

            return 1;
        }

        return 0;
    }
}

/*
 * Preference screen that shows and edits the parameters of the danger returned by
 * EditDangerMapActivity.getEditParametersDanger(). It loads the XML layout, and if a danger is
 * present, fills each preference with that danger's current value and attaches one shared change
 * listener. Each accepted change is written straight into the danger object, and a change of type
 * also reruns updatePreferences, which adds or removes the optional preferences for that type. The
 * removable preferences are held in fields so they can be put back after being taken off the
 * screen.
 */
package com.draberel.antiradar.ui.common.edit_danger;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerCameraModel;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.ui.main.more.settings.IconListPreference;

public class EditDangerParametersPreferenceFragment extends PreferenceFragment
{
  /**
   * Keys looked up with findPreference in the loaded pref_edit_danger_parameters layout, so they
   * have to match that resource.
   */
  private static final String ROOT_SCREEN_KEY = "EditDangerParameters.Screen";
  private static final String DANGER_TYPE_KEY = "EditDangerParameters.Type";
  private static final String DANGER_CONTROL_TYPE_KEY = "EditDangerParameters.ControlTypes";
  private static final String DANGER_MODEL_KAY = "EditDangerParameters.Model";
  private static final String DANGER_DIRECTION_TYPE_KEY = "EditDangerParameters.DirectionControl";
  private static final String DANGER_SPEED_LIMIT_KEY = "EditDangerParameters.SpeedLimit";
  private static final String DANGER_ACTION_DIRECTION_KEY = "EditDangerParameters.ActionDirection";
  private static final String DANGER_DESCRIPTION_KEY = "EditDangerParameters.Description";

  private PreferenceScreen preferenceScreen;
  /**
   * Held here because removePreference detaches these from the screen, and without the references
   * they could not be added back later.
   */
  private Preference controlTypePreference;
  private Preference modelPreference;
  private Preference directionTypePreference;
  private Preference speedLimitPreference;
  private Preference actionDirectionPreference;
  /**
   * The same object the map screen is editing, so changes made here land directly in it.
   */
  private Danger editDanger;
  private PreferenceChangeListener preferenceChangeListener;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    preferenceChangeListener = new PreferenceChangeListener();

    editDanger = EditDangerMapActivity.getEditParametersDanger();
    addPreferencesFromResource(R.xml.pref_edit_danger_parameters);

    // With no danger, the preferences keep their XML state and no listener is attached.
    if (editDanger != null)
      initPreferences();
  }

  private void initPreferences()
  {
    preferenceScreen = (PreferenceScreen)findPreference(ROOT_SCREEN_KEY);
    ListPreference listPreference = (ListPreference)findPreference(DANGER_MODEL_KAY);

    // Count's value is taken as the number of camera models, so models 0 to count-1 are listed;
    // the shown entry for the Unknown model is the localized "not specified" text, while the
    // stored values stay the raw model strings.
    int count = DangerCameraModel.Count.getValue();
    String[] entries = new String[count];
    String[] values = new String[count];
    for (int index = 0; index < count; index++)
    {
      DangerCameraModel model = DangerCameraModel.fromInt(index);
      String string = model.getString();
      entries[index] = getFixedCameraModel(string);
      values[index] = string;
    }

    listPreference.setEntries(entries);
    listPreference.setEntryValues(values);
    modelPreference = listPreference;
    // Must come after setEntries and setEntryValues, because the summary is found by looking up
    // the value among those entries.
    setupPreference(listPreference, editDanger.getCameraModel());

    setupPreference(findPreference(DANGER_TYPE_KEY), String.valueOf(editDanger.getType().getValue()));

    // Control type is shown as a single choice: the first flag at indexes 0 through 8 that the
    // danger has, or NotAFlag if it has none; a danger with the flags at indexes 2 and 5 shows
    // index 2.
    DangerFlag flag = DangerFlag.NotAFlag;
    for (int index = 0; index <= 8; index++)
    {
      DangerFlag testFlag = DangerFlag.fromInt(index);
      if (editDanger.hasFlag(testFlag))
      {
        flag = testFlag;
        break;
      }
    }

    controlTypePreference = findPreference(DANGER_CONTROL_TYPE_KEY);
    setupPreference(controlTypePreference, String.valueOf(flag.getValue()));

    directionTypePreference = findPreference(DANGER_DIRECTION_TYPE_KEY);
    setupPreference(directionTypePreference, String.valueOf(editDanger.getDirectionType().getValue()));

    speedLimitPreference = findPreference(DANGER_SPEED_LIMIT_KEY);
    setupPreference(speedLimitPreference, String.valueOf(editDanger.getSpeedLimit()));

    actionDirectionPreference = findPreference(DANGER_ACTION_DIRECTION_KEY);
    setupPreference(actionDirectionPreference, String.valueOf(editDanger.getShotType().getValue()));

    // Description is the only EditTextPreference; every other key is treated as a ListPreference.
    setupPreference(findPreference(DANGER_DESCRIPTION_KEY), editDanger.getDescription());

    // Visibility by type is applied only after every preference has been filled.
    updatePreferences();
  }

  private String getFixedCameraModel(String string)
  {
    if (DangerCameraModel.fromString(string) == DangerCameraModel.Unknown)
      return getActivity().getString(R.string.NotSpecified);

    return string;
  }

  private String getListPreferenceSummary(ListPreference listPreference, String string)
  {
    // Summary is the shown entry for the value, and a value not found in the list gives an empty
    // summary.
    int index = listPreference.findIndexOfValue(string);
    if (index >= 0)
      return listPreference.getEntries()[index].toString();

    return "";
  }

  private void setupPreference(Preference preference, String value)
  {
    String key = preference.getKey();
    // The type and control type lists are IconListPreference, so their icon is refreshed after the
    // value is set.
    if (key.equals(DANGER_DESCRIPTION_KEY))
    {
      EditTextPreference editTextPreference = (EditTextPreference)preference;
      editTextPreference.setText(value);
    }
    else
    {
      ListPreference listPreference = (ListPreference)preference;
      listPreference.setValue(value);
      listPreference.setSummary(getListPreferenceSummary(listPreference, value));
      if ((key.equals(DANGER_TYPE_KEY)) || (key.equals(DANGER_CONTROL_TYPE_KEY)))
      {
        ((IconListPreference)listPreference).updateIcon();
      }
    }

    preference.setOnPreferenceChangeListener(preferenceChangeListener);
  }

  /**
   * Chooses which optional preferences are on the root screen for the danger's type, re-adding any
   * that were removed; type and description are never touched, and a type without a case leaves
   * the screen unchanged. Switching from StaticCamera to SpeedBump removes control type, model,
   * action direction and speed limit, and keeps direction type.
   */
  private void updatePreferences()
  {
    DangerType type = editDanger.getType();
    switch (type)
    {
      case StaticCamera:
        preferenceScreen.addPreference(controlTypePreference);
        preferenceScreen.addPreference(modelPreference);
        preferenceScreen.addPreference(actionDirectionPreference);
        preferenceScreen.addPreference(speedLimitPreference);
        preferenceScreen.addPreference(directionTypePreference);
        break;
      case Ambush:
      case MobileCamera:
        preferenceScreen.removePreference(controlTypePreference);
        preferenceScreen.removePreference(modelPreference);
        preferenceScreen.addPreference(actionDirectionPreference);
        preferenceScreen.addPreference(speedLimitPreference);
        preferenceScreen.addPreference(directionTypePreference);
        break;
      case VideoMonitoring:
        preferenceScreen.removePreference(controlTypePreference);
        preferenceScreen.addPreference(modelPreference);
        preferenceScreen.addPreference(actionDirectionPreference);
        preferenceScreen.addPreference(speedLimitPreference);
        preferenceScreen.addPreference(directionTypePreference);
        break;
      case DummyCamera:
        preferenceScreen.removePreference(controlTypePreference);
        preferenceScreen.addPreference(modelPreference);
        preferenceScreen.removePreference(actionDirectionPreference);
        preferenceScreen.addPreference(speedLimitPreference);
        preferenceScreen.addPreference(directionTypePreference);
        break;
      case SpeedBump:
      case Accident:
      case RoadWorks:
        preferenceScreen.removePreference(controlTypePreference);
        preferenceScreen.removePreference(modelPreference);
        preferenceScreen.removePreference(actionDirectionPreference);
        preferenceScreen.removePreference(speedLimitPreference);
        preferenceScreen.addPreference(directionTypePreference);
        break;
      case BadRoad:
      case DangerousTurn:
        preferenceScreen.removePreference(controlTypePreference);
        preferenceScreen.removePreference(modelPreference);
        preferenceScreen.removePreference(actionDirectionPreference);
        preferenceScreen.addPreference(speedLimitPreference);
        preferenceScreen.removePreference(directionTypePreference);
        break;
      case DangerousCrossroads:
      case DangerousCrosswalk:
        preferenceScreen.removePreference(controlTypePreference);
        preferenceScreen.removePreference(modelPreference);
        preferenceScreen.removePreference(actionDirectionPreference);
        preferenceScreen.addPreference(speedLimitPreference);
        preferenceScreen.addPreference(directionTypePreference);
        break;
    }
  }

  private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener
  {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
      String key = preference.getKey();
      String value = (String)newValue;

      if (key.equals(DANGER_DESCRIPTION_KEY))
      {
        // Description is stored exactly as typed, with no number parsing.
        editDanger.setDescription(value);
      }
      else
      {
        // A value that is not an integer is logged and -1 is passed on; the model case uses the
        // raw string instead of the number.
        int numberValue = -1;
        try
        {
          numberValue = Integer.valueOf(value);
        }
        catch (Exception ex)
        {
          LogWriter.logException(ex);
        }

        switch (key)
        {
          case DANGER_ACTION_DIRECTION_KEY:
            editDanger.setShotType(DangerShotType.fromInt(numberValue));
            break;
          case DANGER_DIRECTION_TYPE_KEY:
            editDanger.setDirectionType(DangerDirectionType.fromInt(numberValue));
            break;
          case DANGER_SPEED_LIMIT_KEY:
            editDanger.setSpeedLimit(numberValue);
            break;
          case DANGER_MODEL_KAY:
            editDanger.setCameraModel(value);
            break;
          case DANGER_CONTROL_TYPE_KEY:
            // All flags are reset before the chosen one is set, which matches the single-choice
            // display built in initPreferences.
            editDanger.setFlags(0);
            editDanger.setFlag(DangerFlag.fromInt(numberValue));
            break;
          case DANGER_TYPE_KEY:
            editDanger.setType(DangerType.fromInt(numberValue));
            // The set of visible preferences has to follow the newly chosen type.
            updatePreferences();
            break;
        }

        ListPreference listPreference = (ListPreference)preference;
        // The summary is updated by hand because this listener runs before the preference stores
        // the value; returning true lets it store it.
        listPreference.setSummary(getListPreferenceSummary(listPreference, value));
      }

      return true;
    }
  }
}

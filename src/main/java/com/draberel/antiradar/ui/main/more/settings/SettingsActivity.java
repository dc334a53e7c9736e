package com.draberel.antiradar.ui.main.more.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppPermissions;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.notification.NotificationList;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.ui.core.base.BaseAppCompatPreferenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The settings screen: pref_settings on the default shared preferences, whose changes Settings posts as
 * "settings_did_change". The overlay test rows ask the service (AntiradarService) for a test overlay, which
 * ends when the screen is left.
 */
public class SettingsActivity extends BaseAppCompatPreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        addPreferencesFromResource(R.xml.pref_settings);
        // The listeners return true, so a click counts as handled.
        findPreference(Settings.TEST_NOTIFICATION_BUTTON).setOnPreferenceClickListener(preference -> post(NotificationList.TEST_NOTIFICATION_OVERLAY));
        findPreference(Settings.TEST_FLOWING_BUTTON).setOnPreferenceClickListener(preference -> post(NotificationList.TEST_FLOWING_BUTTON));
        findPreference(Settings.OVERLAY_PERMISSION_CHECK_KEY).setOnPreferenceClickListener(preference ->
                AppPermissions.checkDrawOverlaysSettings(this, getString(R.string.canDrawOverlaysSettings)));
        // The preference under this key must be a ListPreference in pref_settings.
        addPairedDevices((ListPreference) findPreference(Settings.START_APP_ON_BLUETOOTH_DEVICE_KEY));
    }

    /**
     * BluetoothBroadcastReceiver compares the connected device's name with the stored value, so each paired
     * device is offered by its name, and one without a name can't be chosen.
     */
    private static void addPairedDevices(ListPreference devices) {
        // Entries from the XML are kept first and paired devices are added after them.
        List<CharSequence> names = new ArrayList<>(Arrays.asList(devices.getEntries()));
        List<CharSequence> values = new ArrayList<>(Arrays.asList(devices.getEntryValues()));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter; then only the XML entries are offered.
        Set<BluetoothDevice> paired = (adapter != null) ? adapter.getBondedDevices() : null;
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                if (device.getName() == null) {
                    continue;
                }
                names.add(device.getName());
                values.add(device.getName());
            }
        }
        devices.setEntries(names.toArray(new CharSequence[0]));
        devices.setEntryValues(values.toArray(new CharSequence[0]));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sent in onStop, not onDestroy, so a test overlay also ends when the app goes to the
        // background.
        post(NotificationList.FINISH_OVERLAY_TEST);
    }

    /**
     * Returns true so it can serve directly as a click listener's result.
     */
    private static boolean post(String notificationName) {
        NotificationCenter.getInstance().postNotification(notificationName, null);
        return true;
    }
}

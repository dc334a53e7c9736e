package com.draberel.antiradar.ui.main.more.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppPermissions;
import com.draberel.antiradar.logic.common.broadcast_receiver.BroadcastService;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.notification.NotificationList;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatPreferenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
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
        findPreference(Settings.TEST_NOTIFICATION_BUTTON).setOnPreferenceClickListener(preference -> post(NotificationList.TEST_NOTIFICATION_OVERLAY));
        findPreference(Settings.TEST_FLOWING_BUTTON).setOnPreferenceClickListener(preference -> post(NotificationList.TEST_FLOWING_BUTTON));
        findPreference(Settings.OVERLAY_PERMISSION_CHECK_KEY).setOnPreferenceClickListener(preference ->
                AppPermissions.checkDrawOverlaysSettings(this, getString(R.string.canDrawOverlaysSettings)));
        addPairedDevices((ListPreference) findPreference(Settings.START_APP_ON_BLUETOOTH_DEVICE_KEY));
    }

    /**
     * BluetoothBroadcastReceiver compares the connected device's name with the stored value, so each paired
     * device is offered by its name.
     */
    private static void addPairedDevices(ListPreference devices) {
        List<CharSequence> names = new ArrayList<>(Arrays.asList(devices.getEntries()));
        List<CharSequence> values = new ArrayList<>(Arrays.asList(devices.getEntryValues()));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = (adapter != null) ? adapter.getBondedDevices() : null;
        if (paired != null) {
            for (BluetoothDevice device : paired) {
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
        post(NotificationList.FINISH_OVERLAY_TEST);
    }

    /**
     * A start/stop switch changed here registers or drops its receiver at once (BroadcastService); the GPS
     * receiver is always registered.
     */
    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        BroadcastService receivers = AntiRadarSystem.getInstance().getBroadcastService();
        if (Settings.START_APP_WHEN_TURN_ON_DEVICE_KEY.equals(arg)) {
            if (settings.isStartAppWhenTurnOnDevice()) {
                receivers.registerAppAutoStartReceiver();
            } else {
                receivers.unregisterAppAutoStartReceiver();
            }
        } else if (Settings.START_APP_WHEN_CHARGING_KEY.equals(arg)) {
            if (settings.isStartAppWhenCharging()) {
                receivers.registerOnPowerConnectionReceiver();
            } else {
                receivers.unregisterOnPowerConnectionReceiver();
            }
        } else if (Settings.STOP_APP_WHEN_CHARGING_KEY.equals(arg)) {
            if (settings.isStopAppWhenCharging()) {
                receivers.registerOnPowerDisonnectionReceiver();
            } else {
                receivers.unregisterOnPowerDisonnectionReceiver();
            }
        } else if (Settings.START_APP_ON_BLUETOOTH_KEY.equals(arg)) {
            if (settings.isStartAppOnBluetooth()) {
                receivers.registerBluetoothReceiver();
            } else {
                receivers.unregisterBluetoothReceiver();
            }
        }
    }

    private static boolean post(String notificationName) {
        NotificationCenter.getInstance().postNotification(notificationName, null);
        return true;
    }
}

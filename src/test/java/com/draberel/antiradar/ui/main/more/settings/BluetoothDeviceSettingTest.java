package com.draberel.antiradar.ui.main.more.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import com.draberel.antiradar.FullAntiradarService;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.testing.SettingsRows;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * With the lazy application, the app is created only at getApplication(), so the preferences
 * written before it are read by that first start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BluetoothDeviceSettingTest {

    /**
     * The screen needs the running app, a connect starts only an app not yet running: the car kit, chosen at an
     * earlier run, starts the app on connect, and the screen shows it chosen among the paired devices with a name
     * (a device without one, which phones have, is left out).
     */
    @Test
    public void pairedDeviceIsOfferedAndTheChosenOneStartsTheAppOnConnect() {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false, "StartAppOnBluetooth", true, "StartAppOnBluetoothDevice", "Car kit"));
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice carKit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(carKit).setName("Car kit");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        // The third device has no name and must not appear among the entries.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(carKit, headset, ShadowBluetoothDevice.newInstance("00:11:22:33:44:77")));

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, carKit));
        // Broadcast receivers run from the main looper, so it is idled before the started service
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FullAntiradarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ListPreference devices = (ListPreference) SettingsRows.tap(SettingsRows.open().get(), "start_stop_settings", Settings.START_APP_ON_BLUETOOTH_DEVICE_KEY);
        // Compared as sets, so the order of the entries is not checked; "Any device" comes along
        // with the paired names.
        assertEquals(Set.of("Any device", "Car kit", "Headset"), Set.of(devices.getEntries()));
        assertEquals("Car kit", devices.getEntry());
    }
}

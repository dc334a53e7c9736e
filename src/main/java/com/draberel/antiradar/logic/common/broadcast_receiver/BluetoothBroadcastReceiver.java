/*
 * Starts or exits the app as Bluetooth links come and go, while start-on-Bluetooth is enabled. A
 * connection starts an app that is not yet initiated, and a disconnection exits an initialized
 * app. Both happen only when the device name equals the saved name or the saved value is the
 * any-device marker.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class BluetoothBroadcastReceiver extends DefaultReceiver {
    @Override
    public IntentFilter filter() {
        // Adapter state changes also match this filter, but such an intent without a device extra
        // stops at the null-device check below.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        return intentFilter;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        LogWriter.log("BluetoothBroadcastReceiver: " + action);

        Settings settings = AntiRadarSystem.getInstance().getSettings();
        // The setting is checked on each broadcast, so turning it off stops these reactions even
        // while the receiver is still registered.
        if (!settings.isStartAppOnBluetooth()) {
            return;
        }

        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (bluetoothDevice == null) {
            return;
        }

        String bluetoothDeviceName = bluetoothDevice.getName();
        String startApp = settings.getStartAppOnBluetoothDevice();
        // A device that reports no name, or a missing saved choice, can never match, so both cases
        // end here.
        if (startApp == null || bluetoothDeviceName == null) {
            return;
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // An app that is already running is left alone, so a repeated connect does not call
            // startApp again.
            if (AntiRadarSystem.getInstance().isInitiated()) {
                return;
            }
            LogWriter.log("BluetoothDevice connected: " + bluetoothDeviceName);
            if (startApp.equals("com.draberel.antiradar.bluetooth.any") || bluetoothDeviceName.equals(startApp)) {
                AntiRadarSystem.getInstance().startApp();
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            LogWriter.log("BluetoothDevice disconnected: " + bluetoothDeviceName);
            if (AntiRadarSystem.getInstance().isAppInitialized()) {
                if (startApp.equals("com.draberel.antiradar.bluetooth.any") || bluetoothDeviceName.equals(startApp)) {
                    AntiRadarSystem.getInstance().exit();
                }
            }
        }
    }
}

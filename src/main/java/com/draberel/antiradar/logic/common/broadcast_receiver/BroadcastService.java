/*
 * Owns the app's six broadcast receivers and ties their registration to the user's settings
 * against one context. initialize always registers the GPS and network receivers, and registers
 * the Bluetooth, boot, charge-start and charge-stop receivers only when their settings are on;
 * deInitialize unregisters all six. The paired register and unregister methods let callers switch
 * one receiver when its setting changes later, and unregisterSessionReceivers drops only the
 * network receiver.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.Context;

import com.draberel.antiradar.logic.common.settings.Settings;

public class BroadcastService {
    /**
     * Every register and unregister call uses this context, so each receiver is registered and
     * unregistered against the same one.
     */
    private final Context context;
    /**
     * Read only in initialize, so later setting changes must go through the per-receiver methods
     * below.
     */
    private final Settings settings;

    private final DefaultReceiver gpsLocationReceiver;
    private final DefaultReceiver onPowerConnectionReceiver;
    private final DefaultReceiver onPowerDisconnectionReceiver;
    private final DefaultReceiver bluetoothBroadcastReceiver;
    private final DefaultReceiver autoStartBroadcastReceiver;
    private final DefaultReceiver networkBroadcastReceiver;

    /**
     * Each receiver is created once here, so the same instance is later passed to both register
     * and unregister.
     */
    public BroadcastService(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;

        this.gpsLocationReceiver = new GpsLocationReceiver();
        this.onPowerConnectionReceiver = new OnPowerConnectionReceiver();
        this.onPowerDisconnectionReceiver = new OnPowerDisconnectionReceiver();
        this.bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
        this.autoStartBroadcastReceiver = new AutoStartBroadcastReceiver();
        this.networkBroadcastReceiver = new NetworkChangeReceiver();
    }

    public void initialize() {
        gpsLocationReceiver.register(context);
        if (settings.isStartAppOnBluetooth()) {
            bluetoothBroadcastReceiver.register(context);
        }
        if (settings.isStartAppWhenTurnOnDevice()) {
            autoStartBroadcastReceiver.register(context);
        }
        if (settings.isStartAppWhenCharging()) {
            onPowerConnectionReceiver.register(context);
        }
        if (settings.isStopAppWhenCharging()) {
            onPowerDisconnectionReceiver.register(context);
        }
        // The network receiver has no setting gate and, like GPS, is registered on every
        // initialize.
        networkBroadcastReceiver.register(context);
    }

    public void deInitialize() {
        // Unregisters every receiver, including those that initialize skipped because their
        // setting was off.
        gpsLocationReceiver.unregister(context);
        onPowerConnectionReceiver.unregister(context);
        onPowerDisconnectionReceiver.unregister(context);
        bluetoothBroadcastReceiver.unregister(context);
        autoStartBroadcastReceiver.unregister(context);
        networkBroadcastReceiver.unregister(context);
    }

    public void registerBluetoothReceiver() {
        bluetoothBroadcastReceiver.register(context);
    }

    public void unregisterBluetoothReceiver() {
        bluetoothBroadcastReceiver.unregister(context);
    }

    public void registerAppAutoStartReceiver() {
        autoStartBroadcastReceiver.register(context);
    }

    public void unregisterAppAutoStartReceiver() {
        autoStartBroadcastReceiver.unregister(context);
    }

    public void registerOnPowerConnectionReceiver() {
        onPowerConnectionReceiver.register(context);
    }

    public void unregisterOnPowerConnectionReceiver() {
        onPowerConnectionReceiver.unregister(context);
    }

    public void registerOnPowerDisonnectionReceiver() {
        onPowerDisconnectionReceiver.register(context);
    }

    public void unregisterOnPowerDisonnectionReceiver() {
        onPowerDisconnectionReceiver.unregister(context);
    }

    public void registerGPSStateReceiver() {
        gpsLocationReceiver.register(context);
    }

    public void unregisterGPSStateReceiver() {
        gpsLocationReceiver.unregister(context);
    }

    /**
     * The GPS, Bluetooth, boot and power receivers stay registered after this call.
     */
    public void unregisterSessionReceivers() {
        networkBroadcastReceiver.unregister(context);
    }
}

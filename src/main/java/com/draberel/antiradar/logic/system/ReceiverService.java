package com.draberel.antiradar.logic.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draberel.antiradar.logic.common.log.LogWriter;

/**
 * Started on exit. Being sticky, it has the system bring the app's process back after the exit,
 * and the process start (StarterApplication, AntiRadarSystem.preInit) registers the broadcast
 * receivers again, so boot, power, GPS and Bluetooth events can still start the app.
 */
public class ReceiverService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogWriter.log("ReceiverService onStartCommand");
        // START_STICKY makes the system recreate the service after its process is killed; the
        // intent is then null, and this method does not read it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}

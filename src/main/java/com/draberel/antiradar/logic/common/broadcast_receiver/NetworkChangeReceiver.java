package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.notification.NotificationList;

/**
 * Tells listeners (the voting manager sends its queued votes) that the network connection changed.
 */
public class NetworkChangeReceiver extends DefaultReceiver {
    @Override
    public IntentFilter filter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        LogWriter.log("NetworkChangeReceiver: " + intent.getAction());

        NotificationCenter.getInstance().postNotification(NotificationList.NETWORK_STATE_DID_CHANGE_NOTIFICATION, null);
    }
}

package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers itself with a context for the actions of its own filter. Registering
 * twice or unregistering when not registered does nothing, so callers need not track the state.
 */
public abstract class DefaultReceiver extends BroadcastReceiver {
    private boolean registered;

    public DefaultReceiver() {
    }

    public abstract IntentFilter filter();

    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        context.registerReceiver(this, filter());
        registered = true;
    }

    public synchronized void unregister(Context context) {
        if (!registered) {
            return;
        }
        registered = false;
        context.unregisterReceiver(this);
    }
}

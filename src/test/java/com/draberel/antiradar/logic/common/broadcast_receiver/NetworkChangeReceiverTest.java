/*
 * Checks that a NetworkChangeReceiver posts NetworkStateDidChange once per connectivity broadcast
 * while registered, and that extra register and unregister calls are tolerated. An unregister
 * before any register followed by two registers must still give one notification per broadcast.
 * Two unregisters must then stop delivery. A counting observer on the NotificationCenter singleton
 * measures this and is removed at the end so later tests do not hear it.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // FullStarterApplication is still on the exclusion list
public class NetworkChangeReceiverTest {

    /** BroadcastService registers it (and may again), deInitialize unregisters every receiver whether registered or not. */
    @Test
    public void connectivityChangePostsNetworkStateOnceWhileRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger heard = new AtomicInteger();
        Observer votingManager = (observable, arg) -> heard.incrementAndGet();
        NotificationCenter.getInstance().addObserver("NetworkStateDidChange", votingManager);
        DefaultReceiver receiver = new NetworkChangeReceiver();

        // Unregistering before any register must not throw.
        receiver.unregister(app);
        receiver.register(app);
        receiver.register(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // One, not two: the second register added no second delivery.
        assertEquals(1, heard.get());

        receiver.unregister(app);
        receiver.unregister(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one after unregistering: the broadcast reached nothing.
        assertEquals(1, heard.get());
        NotificationCenter.getInstance().removeObserver("NetworkStateDidChange", votingManager);
    }
}

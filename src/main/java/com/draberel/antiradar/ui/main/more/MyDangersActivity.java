package com.draberel.antiradar.ui.main.more;

import android.content.Intent;
import android.os.Bundle;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.database.UserDangersDatabase;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.edit_danger.EditDangerMapActivity;
import com.draberel.antiradar.ui.core.main.DangersActivity;

import java.util.Observable;

/**
 * The dangers the user added: read from the user dangers database, which syncs itself with the
 * server; the list follows every reload and change of that database.
 */
public class MyDangersActivity extends DangersActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened on its own (from "more"), the list is shown over the map screen that edits the
        // danger picked in it; that screen opens the list for a result.
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, EditDangerMapActivity.class));
            finish();
            return;
        }

        setTitle(R.string.MyDangersTitle);

        // Both observers are added before the reload starts, so a load or change that ends during
        // it still refreshes the list.
        NotificationCenter.getInstance().addObserver("DangersDidLoad", this);
        NotificationCenter.getInstance().addObserver("UserDangersDidUpdatedNotification", this);

        // The database is fetched here on the UI thread; only reloadBase runs on the executor, and
        // the list is set back on the UI thread.
        UserDangersDatabase database = getUserDangersDatabase();
        ScheduledExecutor.submit(() -> {
            database.reloadBase();
            runOnUiThread(this::showUserDangers);
        });
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver("DangersDidLoad", this);
        NotificationCenter.getInstance().removeObserver("UserDangersDidUpdatedNotification", this);
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        // DangersActivity handles its own notifications first.
        super.update(o, arg);

        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        if (notificationName.equals("DangersDidLoad") || notificationName.equals("UserDangersDidUpdatedNotification")) {
            // Notifications may arrive off the UI thread, so the list is only ever set on it.
            runOnUiThread(this::showUserDangers);
        }
    }

    private void showUserDangers() {
        setDangerList(getUserDangersDatabase().getAllDangers());
    }

    private UserDangersDatabase getUserDangersDatabase() {
        return AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase();
    }
}

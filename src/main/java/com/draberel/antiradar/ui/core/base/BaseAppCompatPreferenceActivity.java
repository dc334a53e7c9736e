/*
 * Preference-screen base that mirrors BaseAppCompatActivity. Observer registration, settings
 * changes and up-navigation go through BaseActivityHelper. It also closes itself on start when the
 * app system has not been initiated.
 */
package com.draberel.antiradar.ui.core.base;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.main.more.settings.AppCompatPreferenceActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseAppCompatPreferenceActivity extends AppCompatPreferenceActivity implements Observer {

    @Override
    protected void onStart() {
        super.onStart();
        // finish() only schedules closing, so the rest of onStart still runs, including the
        // observer registration that the matching onStop removes.
        if (!AntiRadarSystem.getInstance().isInitiated()) {
            finish();
        }
        BaseActivityHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivityHelper.onStop(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        BaseActivityHelper.update(this, o, arg);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (BaseActivityHelper.onOptionsItemSelected(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected ActionBar initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Null-checked because the support action bar is absent when the theme provides none;
            // callers receive that null.
            BaseActivityHelper.initActionBar(actionBar);
        }
        return actionBar;
    }
}

/*
 * AppCompat activity base that hands its start/stop observer registration, settings-change
 * handling and up-navigation to BaseActivityHelper. Subclasses call initActionBar after setting
 * their content to show the up arrow. It returns null when the theme gives no support action bar.
 */
package com.draberel.antiradar.ui.core.base;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseAppCompatActivity extends AppCompatActivity implements Observer {

    @Override
    protected void onStart() {
        super.onStart();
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
        // Home is handled by the helper; every other item falls through to the framework.
        if (BaseActivityHelper.onOptionsItemSelected(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected ActionBar initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            BaseActivityHelper.initActionBar(actionBar);
        }
        return actionBar;
    }
}

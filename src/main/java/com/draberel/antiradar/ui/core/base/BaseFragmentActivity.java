/*
 * FragmentActivity base that forwards start/stop observer registration and settings-change updates
 * to BaseActivityHelper; unlike the other bases it has no action-bar or menu handling.
 */
package com.draberel.antiradar.ui.core.base;

import androidx.fragment.app.FragmentActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseFragmentActivity extends FragmentActivity implements Observer {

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
}

/*
 * Attaches one view as a window through a WindowManager and detaches it again, keeping a flag for
 * whether it is attached. Repeated present or remove calls return early, so each one acts only
 * when the state actually changes. Any exception from the window manager is logged and leaves the
 * flag as it was.
 */
package com.draberel.antiradar.logic.backgroundOverlay;

import android.view.View;
import android.view.WindowManager;

import com.draberel.antiradar.logic.common.log.LogWriter;

public class BackgroundOverlayPresenter {
    private final WindowManager windowManager;
    private final View viewToPresent;
    private Boolean presented = false;

    public BackgroundOverlayPresenter(WindowManager windowManager, View viewToPresent) {
        this.windowManager = windowManager;
        this.viewToPresent = viewToPresent;
    }

    public View getViewToPresent() {
        return viewToPresent;
    }

    public boolean isPresented() {
        return presented;
    }

    public void present() {
        if (presented) {
            return;
        }

        try {
            // The window is placed using the layout params already set on the view, so those must
            // be assigned before calling present.
            windowManager.addView(viewToPresent, viewToPresent.getLayoutParams());
            // Set only after addView succeeds, so a failed add leaves the presenter free to try
            // again.
            presented = true;
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public void remove() {
        if (!presented) {
            return;
        }

        try {
            windowManager.removeView(viewToPresent);
            // Cleared only after removeView succeeds, so a failed removal still counts as
            // presented.
            presented = false;
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}

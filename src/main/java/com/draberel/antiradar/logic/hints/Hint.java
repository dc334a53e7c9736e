/*
 * Shows a set of hint items only once for each identifier. presentInActivity puts the controller's
 * overlay on the activity's root view and stores a preference flag, so later calls skip it. Items
 * must be set before presenting, because the controller reads them at that moment.
 */
package com.draberel.antiradar.logic.hints;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.util.List;

public class Hint {
    private static final String HINT_PREFIX = "com.draberel.hint.";

    /**
     * When true, the stored flag is ignored and the hint shows on every call, though the flag is
     * still written each time.
     */
    boolean debug = false;

    private final String identifier;
    private final HintController hintController;
    private final SharedPreferences settings;

    Hint(Context context, String identifier) {
        // The fixed prefix keeps these flags apart from other keys in the default preferences;
        // "MainMapHint" becomes "com.draberel.hint.MainMapHint".
        this.identifier = HINT_PREFIX + identifier;
        hintController = new HintController(context);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void presentInActivity(Activity activity) {
        if (debug || isNeedToShow()) {
            ViewGroup layoutView = (ViewGroup)activity.getWindow().getDecorView().getRootView();
            hintController.presentFromGroup(layoutView);
            // The flag is written as soon as the overlay is shown, not when the user taps it away.
            setDontShowAgain();
        }
    }

    private boolean isNeedToShow() {
        return !settings.getBoolean(identifier, false);
    }

    private void setDontShowAgain() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(identifier, true);
        editor.apply();
    }

    public List<HintItem> getItems() {
        // Returns the controller's own list, so changing it changes what a later presentation
        // loads.
        return hintController.items;
    }

    public void setItems(List<HintItem> items) {
        hintController.items = items;
    }

}

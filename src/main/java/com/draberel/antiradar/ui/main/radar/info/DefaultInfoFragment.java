/*
 * Base for info panels that stores a color mode and maps it to a text color: Night gives the night
 * color, and any other value, including null, gives the day color. setColorMode applies the color
 * at once only when the fragment is added; otherwise the mode waits for a later updateColor call.
 */
package com.draberel.antiradar.ui.main.radar.info;

import androidx.fragment.app.Fragment;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;

public class DefaultInfoFragment extends Fragment {

    private ColorModeSwitcher.ColorMode colorMode;

    public void setColorMode(ColorModeSwitcher.ColorMode colorMode) {
        this.colorMode = colorMode;
        if (isAdded()) {
            updateColor();
        }
    }

    private int colorForCurrentMode() {
        if (colorMode == ColorModeSwitcher.ColorMode.Night) {
            return getResources().getColor(R.color.text_color_night);
        }
        return getResources().getColor(R.color.text_color);
    }

    public void updateColor() {
        setTextColor(colorForCurrentMode());
    }

    /**
     * Does nothing here; subclasses override it to color their own views.
     */
    public void setTextColor(int color) {
    }
}

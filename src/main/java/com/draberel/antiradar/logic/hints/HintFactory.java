/*
 * Builds the first-run hints for the map screen and the radar screen, each with four
 * arrow-and-text items pointing at the given buttons. Each builder gives its Hint its own
 * identifier, so each screen's "already shown" flag is stored and checked on its own. The item
 * helpers set a layout on every item before returning it, because HintAnchoredItem needs one
 * before it can draw.
 */
package com.draberel.antiradar.logic.hints;

import android.graphics.Point;
import android.view.View;

import com.draberel.antiradar.R;

import java.util.Arrays;

public class HintFactory {
    public static Hint createMainMapScreenHintFor(View mirrorModeButtonView, View radarModeButtonView,
                                                  View moreButtonView, View addDangerButtonView) {
        // The mirror button's context supplies both the preferences and the overlay, so all four
        // views are expected to share one window.
        Hint hint = new Hint(mirrorModeButtonView.getContext(), "MainMapHint");
        // Arrays.asList gives a fixed-size list, so adding or removing items later through
        // getItems fails, though replacing entries works.
        hint.setItems(Arrays.asList(
                createMirrorModeHintItem(mirrorModeButtonView),
                createRadarModeHintItem(radarModeButtonView),
                createMoreHintItem(moreButtonView),
                createAddDangerHintItem(addDangerButtonView)
        ));
        return hint;
    }

    public static Hint createRadarScreenHintFor(View mirrorModeButtonView, View mapModeButtonView,
                                                View moreButtonView, View addDangerButtonView) {
        Hint hint = new Hint(mirrorModeButtonView.getContext(), "RadarModeHint");
        hint.setItems(Arrays.asList(
                createMirrorModeHintItem(mirrorModeButtonView),
                createMapModeHintItem(mapModeButtonView),
                createMoreHintItem(moreButtonView),
                createAddDangerHintItem(addDangerButtonView)
        ));
        return hint;
    }

    /**
     * Arrow below the button, starting at its horizontal centre, with the text to its right.
     */
    static HintItem createMapModeHintItem(View buttonView) {
        String text = buttonView.getContext().getString(R.string.hint_item_map_mode);
        HintAnchoredItem item = new HintAnchoredItem(text, buttonView);

        HintAnchoredItemLayout layout = new HintAnchoredItemLayout();
        layout.arrowDirection = HintAnchoredItemLayout.ArrowDirection.LeftUp;

        item.layout = layout;
        return item;
    }

    /**
     * Arrow above the button, starting at its horizontal centre, with the text to its right.
     */
    static HintItem createMirrorModeHintItem(View buttonView) {
        String text = buttonView.getContext().getString(R.string.hint_item_mirror_mode);
        HintAnchoredItem item = new HintAnchoredItem(text, buttonView);

        HintAnchoredItemLayout layout = new HintAnchoredItemLayout();
        layout.arrowDirection = HintAnchoredItemLayout.ArrowDirection.LeftDown;

        item.layout = layout;
        return item;
    }

    /**
     * Arrow to the right of the button from its vertical centre, with no text gap; the offset
     * nudges it 4 dp right and 14 dp up.
     */
    static HintItem createRadarModeHintItem(View buttonView) {
        String text = buttonView.getContext().getString(R.string.hint_item_radar_mode);
        HintAnchoredItem item = new HintAnchoredItem(text, buttonView);

        HintAnchoredItemLayout layout = new HintAnchoredItemLayout();
        layout.arrowDirection = HintAnchoredItemLayout.ArrowDirection.LeftUpToSide;
        layout.textPadding = 0;
        layout.arrowOffset = new Point(4, -14);

        item.layout = layout;
        return item;
    }

    static HintItem createMoreHintItem(View buttonView) {
        String text = buttonView.getContext().getString(R.string.hint_item_more);
        HintAnchoredItem item = new HintAnchoredItem(text, buttonView);

        // Keeps the defaults: arrow above the button, ending at its centre, with text on its left.
        HintAnchoredItemLayout layout = new HintAnchoredItemLayout();

        item.layout = layout;
        return item;
    }

    static HintItem createAddDangerHintItem(View buttonView) {
        String text = buttonView.getContext().getString(R.string.hint_item_add_danger);
        HintAnchoredItem item = new HintAnchoredItem(text, buttonView);

        HintAnchoredItemLayout layout = new HintAnchoredItemLayout();
        // Arrow to the left of the button, its bottom at the button's vertical centre, with the
        // text above it.
        layout.arrowDirection = HintAnchoredItemLayout.ArrowDirection.RightDownToSide;

        item.layout = layout;
        return item;
    }

}

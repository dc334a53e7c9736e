/*
 * Settings for one anchored hint item: which of eight arrow placements to use, an extra arrow
 * offset in dp, and the gap in dp between the text and the arrow.
 */
package com.draberel.antiradar.logic.hints;

import android.graphics.Point;

class HintAnchoredItemLayout {
    /**
     * Down values put the arrow above the anchor, Up values below it, and ToSide values beside it.
     */
    interface ArrowDirection {
        int RightDown = 0;
        int LeftDown = 1;
        int RightUp = 2;
        int LeftUp = 3;
        int RightDownToSide = 4;
        int LeftDownToSide = 5;
        int RightUpToSide = 6;
        int LeftUpToSide = 7;
    }

    /**
     * Defaults are RightDown, no offset and 5 dp of padding, which is what the "more" hint uses.
     */
    int arrowDirection = ArrowDirection.RightDown;
    Point arrowOffset = new Point(0, 0);
    int textPadding = 5;
}

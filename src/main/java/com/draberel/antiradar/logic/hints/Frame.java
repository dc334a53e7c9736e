/*
 * A rectangle given by its top-left corner and its width and height, used for an anchor view's
 * position on screen.
 */
package com.draberel.antiradar.logic.hints;

import android.graphics.Point;
import android.util.Size;

public class Frame {
    Point origin;
    Size size;

    Frame(int x, int y, int w, int h) {
        origin = new Point(x, y);
        size = new Size(w, h);
    }
}

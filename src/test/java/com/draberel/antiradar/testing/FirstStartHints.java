package com.draberel.antiradar.testing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/** The first-start hints over a screen (text, arrow, barrier each, on top of the decor) as the user sees them. */
public final class FirstStartHints {

    private FirstStartHints() {}

    /**
     * Each text is inside the screen and apart from the others; each arrow, drawn, has its tip (the corner of its
     * square nearest the button, painted, the two corners beside it not) at the button it names (within 5 px:
     * the radar hint stands 4 dp off) and covers none of the other buttons. Buttons in the hints' order.
     */
    public static void pointAtTheirButtons(Activity screen, int... buttonIds) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // The hints layer is the last child added to the decor, so it draws over everything.
        ViewGroup hints = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        // Drawing into a bitmap lets the check test the pixels that are actually painted, not only
        // the view bounds.
        Bitmap seen = Bitmap.createBitmap(hints.getWidth(), hints.getHeight(), Bitmap.Config.ARGB_8888);
        hints.draw(new Canvas(seen));
        Rect[] buttons = new Rect[buttonIds.length];
        for (int i = 0; i < buttonIds.length; i++) {
            View button = screen.findViewById(buttonIds[i]);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // Button bounds are in screen coordinates, as right and bottom exclusive.
            buttons[i] = new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight());
        }
        for (int i = 0; i < buttonIds.length; i++) {
            // Each hint contributes three children in order: text, arrow, barrier. So hint i has
            // its text at 3i and its arrow at 3i + 1.
            Rect text = frame(hints.getChildAt(3 * i));
            assertTrue(text + " on screen", new Rect(0, 0, decor.getWidth(), decor.getHeight()).contains(text));
            // Each text is checked only against earlier texts, so every pair is compared once.
            for (int j = 0; j < i; j++) {
                assertFalse(text + " apart from " + frame(hints.getChildAt(3 * j)), Rect.intersects(text, frame(hints.getChildAt(3 * j))));
            }
            Rect arrow = frame(hints.getChildAt(3 * i + 1));
            Point tip = null;
            // The tip is the corner of the four nearest the button's centre. right − 1 and bottom
            // − 1 are used because Rect excludes its right and bottom edges.
            for (int x : new int[]{arrow.left, arrow.right - 1}) {
                for (int y : new int[]{arrow.top, arrow.bottom - 1}) {
                    if (tip == null || distance(x, y, buttons[i]) < distance(tip.x, tip.y, buttons[i])) {
                        tip = new Point(x, y);
                    }
                }
            }
            // The two corners beside the tip each share one coordinate with it.
            int otherX = tip.x == arrow.left ? arrow.right - 1 : arrow.left;
            int otherY = tip.y == arrow.top ? arrow.bottom - 1 : arrow.top;
            String what = "arrow " + arrow + " tip " + tip + " at button " + buttons[i];
            // Only the tip corner may be painted. If the other corners were painted too, the arrow
            // would point elsewhere or fill its square.
            assertTrue(what, painted(seen, tip.x, tip.y, arrow) && !painted(seen, otherX, tip.y, arrow) && !painted(seen, tip.x, otherY, arrow));
            Rect near = new Rect(buttons[i]);
            // A negative inset grows the rectangle by 5 px on each side.
            near.inset(-5, -5);
            assertTrue(what, near.contains(tip.x, tip.y));
            for (int j = 0; j < buttonIds.length; j++) {
                // The button an arrow points at may lie under it. Only the other buttons must stay
                // clear.
                assertFalse(what + " covers " + buttons[j], j != i && Rect.intersects(arrow, buttons[j]));
            }
        }
    }

    private static Rect frame(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static double distance(int x, int y, Rect button) {
        return Math.hypot(x - button.exactCenterX(), y - button.exactCenterY());
    }

    /** The pixel 2 px into the arrow's square from the corner at (x, y) is opaque (the dimmed background isn't). */
    private static boolean painted(Bitmap seen, int x, int y, Rect arrow) {
        // Sampling 2 px inward keeps the sample inside the square, since an edge pixel may be
        // antialiased.
        return Color.alpha(seen.getPixel(x == arrow.left ? x + 2 : x - 2, y == arrow.top ? y + 2 : y - 2)) == 255;
    }
}

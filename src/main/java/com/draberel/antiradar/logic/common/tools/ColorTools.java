/*
 * Maps a modifier to a colour on a green, yellow, orange, red scale by blending linearly between
 * the two neighbouring stops.
 */
package com.draberel.antiradar.logic.common.tools;

import android.graphics.Color;

public class ColorTools {

    public static int colorFromModifier(double modifier) {

        int green =  0x0096D400;
        int yellow = 0x00FFC600;
        int orange = 0x00D26000;
        int red =    0x00AF0000;

        int colors[] = new int[]{green, yellow, orange, red};

        // The four stops split the range into three segments of width 1/3. The loop leaves source
        // at the first segment end at or above modifier. The array lookups need position between 1
        // and 3, which holds for modifiers above 0 up to about 1.
        double step = 1.0 / 3.0;
        double source = 0;
        while (source < modifier) {
            source += step;
        }

        int position = (int)Math.round(source / step);

        int targetColor = colors[position];
        int sourceColor = colors[position - 1];

        int targetRed = (targetColor >> 16) & 0xff;
        int targetGreen = (targetColor >> 8) & 0xff;
        int targetBlue = (targetColor) & 0xff;

        int sourceRed = (sourceColor >> 16) & 0xff;
        int sourceGreen = (sourceColor >> 8) & 0xff;
        int sourceBlue = (sourceColor) & 0xff;

        double correction = modifier - (source - step);
        // This is the weight of the lower stop. For modifier 0.5: source is 2/3, position is 2
        // (yellow to orange), correction is 1/6 and the coefficient is 0.5, which gives the
        // midpoint colour.
        double coefficient = 1.0 - correction / step;

        double newRed = (targetRed - ((double)(targetRed - sourceRed) * coefficient));
        double newGreen = (targetGreen - ((double)(targetGreen - sourceGreen) * coefficient));
        double newBlue = (targetBlue - ((double)(targetBlue - sourceBlue) * coefficient));

        return Color.rgb((int)Math.round(newRed), (int)Math.round(newGreen), (int)Math.round(newBlue));
    }

}

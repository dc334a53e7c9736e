/*
 * Maps any string to one entry of a fixed color palette: the string is hashed with djb2 and the
 * hash modulo the palette size picks the entry, so equal strings get equal colors.
 */
package com.draberel.antiradar.logic.account;

public class StringToColorConverter {

    /**
     * Thirty entries, so indices run 0..29.
     */
    private static final int[] colorPalette = defaultPalette();

    private static int[] defaultPalette() {
        return new int[] {
                0xff6200ea,
                0xffc51162,
                0xff304ffe,
                0xff2962ff,
                0xff00bfa5,
                0xffd50000,
                0xff00c853,
                0xff64dd17,
                0xff00b8d4,
                0xff827717,
                0xffffd600,
                0xffdd2c00,
                0xff37474f,
                0xffbf360c,
                0xff004d40,
                0xffe53935,
                0xff0091ea,
                0xff607d8b,
                0xffff5722,
                0xffff9800,
                0xffffc107,
                0xff8bc34a,
                0xff4caf50,
                0xff009688,
                0xff00bcd4,
                0xff42a5f5,
                0xff5c6bc0,
                0xff673ab7,
                0xffe91e63,
                0xfff44336,
        };
    }

    public static int colorFromString(String string) {
        // Null is hashed as the empty string: both give 5381, and 5381 % 30 = 11, so they share
        // entry 11.
        if (string == null) {
            string = "";
        }
        long value = stringToLong(string.toCharArray());
        // Long overflow in the hash can leave a negative value, and its sign is flipped before the
        // modulo.
        if (value < 0) {
            value *= -1;
        }
        return colorPalette[(int)(value % colorPalette.length)];
    }

    // djb2 string hash
    private static long stringToLong(char[] string) {
        long hash = 5381;

        for (char c : string) {
            // Each step is hash * 33 + c; for "a", 5381 * 33 + 97 = 177670, and 177670 % 30 picks
            // index 10.
            hash = ((hash << 5) + hash) + c;
        }

        return hash;
    }

}

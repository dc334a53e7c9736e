/*
 * Static helpers that build avatar material from a User: initials and a solid-colour placeholder
 * bitmap, both derived from getBestName, plus a file name taken from an image URL.
 */
package com.draberel.antiradar.logic.account.user;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.draberel.antiradar.logic.account.StringToColorConverter;

public class UserTools {

    public static String getUserInitials(User user) {
        String name = user.getBestName();

        StringBuilder sb = new StringBuilder();
        // Takes the uppercased first letter of each space-separated word, so "ann lee" gives "AL";
        // double spaces make empty parts, which are skipped. A null best name throws here.
        for (String subName : name.split(" ")) {
            if ((subName != null) && (subName.length() > 0)) {
                String firstLetter = subName.substring(0, 1).toUpperCase();
                sb.append(firstLetter);
            }
        }

        return sb.toString();
    }

    public static Bitmap generateColorForAccount(User user) {
        String userName = user.getBestName();
        int color = StringToColorConverter.colorFromString(userName);
        // A 200x200 ARGB bitmap is filled entirely with the colour derived from the name.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    public static String imageFileName(String imageUrl, String prefix) {
        // Keeps the text after the last '/', drops anything from '?' on, and adds the prefix; for
        // example, "a/b/p.jpg?x=1" with prefix "vk" gives "vk_p.jpg". A null or empty URL gives
        // null.
        if ((imageUrl != null) && (imageUrl.length() > 0)) {

            int i = imageUrl.lastIndexOf('/');
            String fileName = imageUrl.substring(i + 1);

            i = fileName.lastIndexOf('?');
            if (i >= 0) {
                fileName = fileName.substring(0, i);
            }

            fileName = prefix + '_' + fileName;

            return fileName;
        }
        return null;
    }
}

/*
 * Builds a Facebook Graph picture URL for a user id and copies the Graph me name and picture into
 * the app User after a Facebook login.
 */
package com.draberel.antiradar.logic.account.auth.facebook;

import com.draberel.antiradar.logic.account.user.User;

import java.util.Locale;

import org.json.JSONObject;

public class FBTools {
    static String imageURL(String id) {
        return String.format(Locale.getDefault(), "https://graph.facebook.com/%s/picture?width=400&height=400", id);
    }

    static void updateUserInfo(User user, JSONObject jsonObject) {
        user.setFBName(jsonObject.optString("name"));
        String imageURL = imageURL(jsonObject.optString("id"));
        user.setFBImage(imageURL);
        // A profile image that is already set, for example by another provider, is kept; only an
        // empty one is filled.
        if (user.getProfileImage() == null) {
            user.setProfileImage(imageURL);
        }
    }
}

/*
 * Derives display data and Parse credentials from VK SDK objects for VKAuthProvider.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKApiUser;

public class VKTools {
    /**
     * Returns the largest photo URL that is set, trying photo_max_orig first and photo_50 last, or
     * an empty string when none is set.
     */
    static String imageUrlFromVKUser(VKApiUser vkUser) {

        if (vkUser.photo_max_orig != null) {
            return vkUser.photo_max_orig;
        }
        if (vkUser.photo_400_orig != null) {
            return vkUser.photo_400_orig;
        }
        if (vkUser.photo_200_orig != null) {
            return vkUser.photo_200_orig;
        }
        if (vkUser.photo_200 != null) {
            return vkUser.photo_200;
        }
        if (vkUser.photo_100 != null) {
            return vkUser.photo_100;
        }
        if (vkUser.photo_50 != null) {
            return vkUser.photo_50;
        }
        return "";
    }

    /**
     * Joins non-empty first and last names with one space; either name alone is returned as is,
     * and an empty string comes back when both are missing.
     */
    static String nameFromVKUser(VKApiUser vkUser) {
        String name = "";
        if (vkUser.first_name != null && !vkUser.first_name.isEmpty()) {
            name = vkUser.first_name;
        }
        if (vkUser.last_name != null && !vkUser.last_name.isEmpty()) {
            if (name.isEmpty()) {
                name = vkUser.last_name;
            } else {
                name = name + " " + vkUser.last_name;
            }
        }
        return name;
    }

    /**
     * Both credentials come only from the VK user id: for id 123 the login is "vk123" reversed,
     * giving "321kv", and the password is "123vk" reversed, giving "kv321".
     */
    static String loginForAccessToken(VKAccessToken vkAccessToken) {
        String userIdStr = "vk" + vkAccessToken.userId;
        return encodeString(userIdStr);
    }
    static String passwordForAccessToken(VKAccessToken vkAccessToken) {
        String userIdStr =  vkAccessToken.userId + "vk";
        return encodeString(userIdStr);
    }

    static String encodeString(String src) {
        StringBuilder str = new StringBuilder(src);
        return str.reverse().toString();
    }
}

/*
 * Wraps a ParseUser and exposes its profile fields (names, region, privacy flag, image URLs)
 * through typed getters and setters. All image URLs live together in one "images" map field, so
 * each image setter reads the whole map, changes one key and writes the map back. Setters change
 * only the local object, and nothing reaches the server until save starts a background save. The
 * "best" helpers choose display values by a fallback order, and getNameForRatingTable builds on
 * getBestName.
 */
package com.draberel.antiradar.logic.account.user;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class User {

    public static User fromParseUser(ParseUser user) {
        return new User(user);
    }

    public User(ParseUser parseUser) {
        this.parseUser = parseUser;
    }

    private final ParseUser parseUser;

    public ParseUser getParseUser() {
        return parseUser;
    }

    public void save() {
        // Starts the save and returns at once without waiting for it to finish.
        this.parseUser.saveInBackground();
    }

    // ---

    public Map<String, String> getImages() {

        // Returns a fresh empty map when there is no user or the "images" field yields null, so
        // the setters can add a key and store the result as a new map.
        if (parseUser == null) {
            return new HashMap<>();
        }

        Map result = parseUser.getMap("images");
        if (result == null) {
            return new HashMap<>();
        }

        return result;
    }

    // ---

    public String getUUID() {
        return parseUser.getObjectId();
    }

    public String getLogin() {
        return parseUser.getUsername();
    }

    // ---

    public String getProfileImage() {
        Map<String, String> map = getImages();
        return map.get("profileImage");
    }

    public void setProfileImage(String value) {
        Map<String, String> map = getImages();
        map.put("profileImage", value);
        // Putting the map back under "images" records the change locally; the new URL reaches the
        // server only on save.
        parseUser.put("images", map);
    }

    // ---

    public String getVkImage() {
        Map<String, String> map = getImages();
        return map.get("vk");
    }

    public void setVKImage(String value) {
        Map<String, String> map = getImages();
        map.put("vk", value);
        parseUser.put("images", map);
    }

    // ---

    public String getFbImage() {
        Map<String, String> map = getImages();
        return map.get("facebook");
    }

    public void setFBImage(String value) {
        Map<String, String> map = getImages();
        map.put("facebook", value);
        parseUser.put("images", map);
    }

    // ---

    public String getBestImage() {
        // Tries the profile image, then VK, then Facebook, skipping null or empty values; for
        // example, profile "" and vk "u1" give "u1". If all three are empty, the Facebook value is
        // returned as is, null or empty.
        String url = getProfileImage();
        if ((url == null) || (url.length() == 0)) {
            url = getVkImage();
        }
        if ((url == null) || (url.length() == 0)) {
            url = getFbImage();
        }
        return url;
    }

    // ---

    public Number getRegionCode() {
        // Read as the number setRegionCode writes; null when no region is chosen.
        return parseUser.getNumber("regionCode");
    }

    public void setRegionCode(int regionCode) {
        parseUser.put("regionCode", regionCode);
    }

    // ---

    public String getRegionTitle() {
        // Returns "" without a user; a missing or empty stored title is replaced with the
        // localized "not specified" string.
        if (parseUser == null) {
            return "";
        }

        String value = parseUser.getString("regionTitle");
        if ((value == null) || (value.length() == 0)) {
            value = AntiRadarSystem.getInstance().getString(R.string.RatingNotSpecified);
        }
        return value;
    }

    public void setRegionTitle(String regionTitle) {
        parseUser.put("regionTitle", regionTitle);
    }

    // ---

    public boolean isPrivateAccount() {
        return parseUser.getBoolean("privateAccount");
    }

    public void setIsPrivateAccount(boolean isPrivate) {
        parseUser.put("privateAccount", isPrivate);
    }

    // ---

    public String getVkName() {
        return parseUser.getString("vkUserName");
    }

    public void setVKName(String vkName) {
        parseUser.put("vkUserName", vkName);
    }

    // ---

    public String getFbName() {
        return parseUser.getString("facebookName");
    }

    public void setFBName(String fbName) {
        parseUser.put("facebookName", fbName);
    }

    // ---

    public String getDisplayName() {
        // Gives "" without a user but null when the field is unset, and getBestName treats only
        // that null as "no display name".
        if (parseUser == null) {
            return "";
        }
        return parseUser.getString("displayName");
    }

    public void setDisplayName(String value) {
        parseUser.put("displayName", value);
    }

    // ---

    public String getBestName() {
        // Because only null counts as missing, an empty display name is returned unchanged.
        // Otherwise a non-empty Facebook name wins over a non-empty VK name, and the login is the
        // last resort.
        String dn = getDisplayName();
        if (dn != null) {
            return dn;
        }

        String name = parseUser.getUsername();
        String fbName = getFbName();
        String vkName = getVkName();

        if ((fbName != null) && (fbName.length() > 0)) {
            name  = fbName;
        }
        else if ((vkName != null) && (vkName.length() > 0)) {
            name = vkName;
        }

        return name;
    }

    // ---

    public String getNameForRatingTable() {
        String name = getBestName();
        String email = parseUser.getEmail();
        if (email == null) {
            email = "";
        }

        if ((name == null) || (name.length() == 0)) {
            name = email;
        }

        int atIndex = name.indexOf('@');

        // Если в значении установлен почтовый адрес, то вывести только часть до @
        if (atIndex > 0) {
            name = name.substring(0, atIndex);
        }

        return name;
    }
}

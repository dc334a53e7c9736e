/*
 * Keeps one shared record of who is signed in and resolves the identifier used for server lookups.
 * That identifier is the signed-in user's object id, or else a device id that starts with
 * "android-" and is kept in settings. Signing in wraps the ParseUser and starts an asynchronous
 * UserInfo load keyed by that identifier, and signing out drops both. userInfo is written only
 * from the query callback, so after a sign-in it keeps its previous value until that callback
 * runs.
 */
package com.draberel.antiradar.logic.account.user;

import android.content.Context;

import com.draberel.antiradar.logic.database.online_db.UserInfoQuery;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.ParseUser;

public class Account {

    public static Account getInstance() {
        return ourInstance;
    }
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final Account ourInstance = new Account();

    /////////////////////////////////////////////////
    // User

    private User currentUser;

    /**
     * A null user (logout) clears the user and its UserInfo, so the device ID is used again; a
     * non-null user triggers a UserInfo reload with no callback.
     */
    public void setUser(ParseUser user) {
        if (user != null) {
            currentUser = User.fromParseUser(user);
            updateInfoFromServer(null);
        } else {
            currentUser = null;
            userInfo = null;
        }
    }

    /**
     * Falls back to the device id while nobody is signed in, so lookups keyed by this value also
     * work for anonymous use.
     */
    public String getUUID() {
        if (currentUser != null) {
            return currentUser.getUUID();
        }
        return getDeviceID();
    }

    public User getUser() {
        return currentUser;
    }


    /////////////////////////////////////////////////
    // UserInfo

    public interface UserInfoHandler {
        void onCompletion(UserInfo userInfo);
    }

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void updateInfoFromServer(UserInfoHandler handler) {

        // The query uses the UUID current at call time, so a sign-in or sign-out that happens
        // later does not change the pending load.
        UserInfoQuery userInfoQuery = new UserInfoQuery(getUUID());
        userInfoQuery.load((object, e) -> {
            // A null result, including a failed load, clears any earlier info instead of keeping
            // it; the handler then receives null.
            if (object == null) {
                userInfo = null;
            }
            else {
                userInfo = UserInfo.fromParseObject(object);
            }

            if (handler != null) {
                handler.onCompletion(userInfo);
            }
        });
    }

    /////////////////////////////////////////////////

    public String getDisplayName() {
        if (this.currentUser != null) {
            return this.currentUser.getDisplayName();
        }
        return null;
    }

    public boolean isMyID(String uuid) {

        // Checks the device id first, then the signed-in user's id; a null uuid throws
        // NullPointerException here.
        if (uuid.equals(getDeviceID())) {
            return true;
        }

        if (currentUser != null) {
            if (uuid.equals(currentUser.getUUID())) {
                return true;
            }
        }

        return false;
    }

    /////////////////////////////////////////////////

    private static final String PREFIX = "android-";

    /**
     * The id is generated once and stored in settings, so every later call returns the same value;
     * for example, a unique id "abc" becomes "android-abc".
     */
    public String getDeviceID() {
        String uuid = AntiRadarSystem.getInstance().getSettings().getUuid();
        if (uuid == null) {
            uuid = createDeviceID(AntiRadarSystem.getInstance().getContext());
            AntiRadarSystem.getInstance().getSettings().setUuid(uuid);
        }
        return uuid;
    }

    private String createDeviceID(Context context) {
        String ui = DeviceID.getUniqueID(context);
        return PREFIX + ui;
    }

}

/*
 * Gives read-only typed access to a server object of class "UserInfo": its user pointer, danger
 * count, trust and moderator flags, uuid, and follow lists. userInfoQuery starts a query on that
 * class, and fromParseObject wraps whatever object the query returns.
 */
package com.draberel.antiradar.logic.account.user;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class UserInfo {

    private static final String USERINFO_CLASS = "UserInfo";
    private static final String USER_KEY = "user";
    private static final String DANGERS_COUNT_KEY = "dangersCount";
    private static final String TRUSTED_KEY = "trusted";
    private static final String MODERATOR_KEY = "moderator";
    private static final String UUID_KEY = "uuid";
    private static final String FOLLOWED_USERS_KEY = "followedUsers";
    private static final String FOLLOWERS_KEY = "followers";

    public static ParseQuery userInfoQuery() {
        return ParseQuery.getQuery(USERINFO_CLASS);
    }

    public static UserInfo fromParseObject(ParseObject object) {
        return new UserInfo(object);
    }

    public UserInfo(ParseObject parseObject) {
        this.parseObject = parseObject;
    }

    private final ParseObject parseObject;

    public ParseObject getParseObject() {
        return parseObject;
    }

    public ParseUser getUser() {
        return parseObject.getParseUser(USER_KEY);
    }

    public int getDangersCount() {
        // getInt yields 0 for a missing field, so an absent count and a zero count look the same;
        // getBoolean below likewise yields false.
        return parseObject.getInt(DANGERS_COUNT_KEY);
    }

    public boolean isTrustedUser() {
        return parseObject.getBoolean(TRUSTED_KEY);
    }

    public boolean isModerator() {
        return parseObject.getBoolean(MODERATOR_KEY);
    }

    public String getUuid() {
        return parseObject.getString(UUID_KEY);
    }

    /**
     * The lists are raw, so their element type depends on the stored data; getList yields null
     * when the field is absent.
     */
    public List getFollowedUsers() {
        return parseObject.getList(FOLLOWED_USERS_KEY);
    }

    public List getFollowers() {
        return parseObject.getList(FOLLOWERS_KEY);
    }
}

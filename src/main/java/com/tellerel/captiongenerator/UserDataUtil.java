/*
 * Stores and reads the signed-in user's email, id, name and bio in one private SharedPreferences
 * file named "AppPrefs", with every accessor opening that same file through getSharedPreferences.
 */
package com.tellerel.captiongenerator;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataUtil {

    static final String APP_DEFAULT_PREF = "AppPrefs";
    static final String PREF_USERNAME = "username";
    static final String PREF_USERID = "uid";
    static final String PREF_USEREMAIL = "useremail";
    static final String PREF_BIO = "bio";
    /**
     * getUserBio does not fall back to this text; it returns an empty string when no bio has been
     * saved.
     */
    public static final String DEFAULT_BIO = "A short bio about yourself";

    static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(APP_DEFAULT_PREF, Context.MODE_PRIVATE);
    }

    /**
     * All three values go into one editor and are committed together by apply, which updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public static void setUserData(Context ctx, String userEmail, String uid, String username) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USEREMAIL, userEmail);
        editor.putString(PREF_USERID, uid);
        editor.putString(PREF_USERNAME, username);
        editor.apply();
    }

    public static void setUserBio(Context ctx, String bio) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_BIO, bio);
        editor.apply();
    }

    /**
     * Each getter returns an empty string, not null, when its key has never been written.
     */
    public static String getUserBio(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_BIO, "");
    }

    public static String getUserEmail(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USEREMAIL, "");
    }

    public static String getUserName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USERNAME, "");
    }

    public static String getUserId(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USERID, "");
    }

}

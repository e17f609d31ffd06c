/*
 * Thin wrapper over one private SharedPreferences file named by REFERENCE_NAME, which every call
 * looks up again from the Context. Objects are stored as Gson JSON strings under their key, and
 * getObject reads them back with the class to rebuild. Each write uses commit, which writes
 * synchronously and returns whether it succeeded, so these calls block the calling thread.
 */
package com.pelrelix.shok.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PreferenceHelper {
    private static final String REFERENCE_NAME = "prefs";
    public static final String STRIPE_TOKEN = "stripe_token";
    public static final String USER_LOGIN = "user_login";
    public static final String LAST_CARD_NUMBER = "last_card_number";

    public static SharedPreferences getShareReference(Context context) {
        return context.getSharedPreferences(REFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Works for any type Gson can serialize; read it back with getObject and the same class.
     */
    public static <T> boolean storeObject(Context context, String key, T data) {
        return getShareReference(context).edit()
                .putString(key, new Gson().toJson(data)).commit();
    }

    public static boolean storeString(Context context, String key, String data) {
        return getShareReference(context).edit().putString(key, data).commit();
    }

    public static String getString(Context context, String key,
                                   String defaultData) {
        return getShareReference(context).getString(key, defaultData);
    }

    public static boolean storeBoolean(Context context, String key, boolean data) {
        return getShareReference(context).edit().putBoolean(key, data).commit();
    }

    public static boolean getBoolean(Context context, String key,
                                     boolean defaultData) {
        return getShareReference(context).getBoolean(key, defaultData);
    }

    public static <T> T getObject(Context context, String key, Class<T> classType) {
        T obj = null;
        try {
            // Returns null when the key is missing, and also when the JSON does not fit classType,
            // because the parse exception is caught.
            String data = getShareReference(context).getString(key, null);
            if (data != null) {
                obj = new Gson().fromJson(data, classType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    public static boolean hasKey(Context context, String key) {
        return getShareReference(context).contains(key);
    }

    public static boolean removeData(Context context, String key) {
        return getShareReference(context).edit().remove(key).commit();
    }

}

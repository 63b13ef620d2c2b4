/*
 * Wraps one private SharedPreferences file, APP_PREFS, with typed getters and setters; every
 * setter removes the key when given null instead of storing it. Objects are stored as JSON strings
 * through JsonUtils. Token objects are also encrypted with SimpleCrypto, keyed by the device's
 * ANDROID_ID. Writes go through apply(), so they are visible in memory at once and reach disk
 * later. resetPreferences wipes the file but carries the UUID across the clear.
 */
package com.melmevik.Serko.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.SimpleCrypto;
import com.melmevik.Serko.data.model.Token;

public class PrefUtils {
    private static final String PREF_SERVICE_SCOPE = "SERVICE_SCOPE";
    private static final String PREF_SERVICE_CURRENT = "SERVICE_CURRENT";
    private static final String PREF_SERVICE_BUS = "SERVICE_BUS";

    private static final String PREF_APP_NAME = "APP_PREFS";
    private static final String PREF_TOKEN = "AUTH_RESPONSE_OBJECT";
    private static final String PREF_DEVICE_TOKEN = "PROPERTY_REG_ID";
    private static final String PREF_UUID = "UUID";

    /**
     * Looked up on every call rather than cached in a field; the framework hands back the same
     * instance for the same name and mode.
     */
    private static SharedPreferences getSharedPreferences() {
        return AppApplication.getAppContext().getSharedPreferences(PREF_APP_NAME, Context.MODE_PRIVATE);
    }

    public static Boolean hasPreferences(String key) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.contains(key);
    }

    public static void removePreferences(String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key).apply();
    }

    /**
     * The UUID is read before clear() because clearing would erase it, then written back. If none
     * was saved, getUUID gives "" and that empty string is stored, so the key exists afterwards.
     * Only concurrent resets are serialized; the other methods take no lock.
     */
    public static synchronized void resetPreferences() {
        final String uuid = getUUID();

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear().apply();

        saveUUID(uuid);
    }

    /**
     * defaultValue is unboxed by getBoolean, so it must not be null.
     */
    public static Boolean getBooleanPreferences(String key, Boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getIntPreferences(String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(key, defaultValue);
    }

    public static long getLongPreferences(String key, long defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(key, defaultValue);
    }

    public static String getStringPreferences(String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns null both when the key is absent and when the stored text is not valid JSON for
     * clazz; the parse error is only printed.
     */
    public static <T> T getJsonPreferences(String key, Class<T> clazz) {
        T result = null;
        SharedPreferences prefs = getSharedPreferences();
        try {
            String json = prefs.getString(key, null);
            if (json != null) {
                result = JsonUtils.getJsonObject(json, clazz);
            }
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Storing null removes the key, so a later getter returns its own defaultValue.
     */
    public static void putPreferences(String key, Boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putBoolean(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void putPreferences(String key, Integer value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putInt(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void putPreferences(String key, Long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putLong(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void putPreferences(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Java picks this overload at compile time only when the argument's static type matches none
     * of the typed overloads. A String held in an Object variable therefore lands here and is
     * saved as a quoted JSON string. Read these values back with getJsonPreferences.
     */
    public static void putPreferences(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            editor.putString(key, JsonUtils.toJson(value));
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * An empty or missing entry yields null. If decryption throws, json keeps the raw stored text
     * and is parsed as-is, so an unencrypted JSON value still reads back. A JsonSyntaxException is
     * caught and printed, leaving null.
     */
    public static <T> T getSecureJsonPreferences(String key, Class<T> clazz) {
        T result = null;
        SharedPreferences prefs = getSharedPreferences();
        try {
            String enc = prefs.getString(key, null);
            if (!TextUtils.isEmpty(enc)) {
                // The key comes from ANDROID_ID, so a value written on one device or user profile
                // will not decrypt under another ID.
                String id = Settings.Secure.getString(AppApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String json = enc;
                try {
                    json = SimpleCrypto.decrypt(id, enc);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
                if (json != null) {
                    result = JsonUtils.getJsonObject(json, clazz);
                }
            }
        } catch (JsonSyntaxException ex2) {
            ex2.printStackTrace();
        }
        return result;
    }

    /**
     * If encryption throws, nothing is put but apply() still runs, so any previous value under the
     * key is left unchanged.
     */
    public static void putSecurePreferences(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            String id = Settings.Secure.getString(AppApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String json = JsonUtils.toJson(value);
            try {
                editor.putString(key, SimpleCrypto.encrypt(id, json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static Token getToken() {
        return getSecureJsonPreferences(PREF_TOKEN, Token.class);
    }

    public static void saveToken(Token token) {
        putSecurePreferences(PREF_TOKEN, token);
    }

    /**
     * True only when the stored token decrypts or parses and carries a non-empty access token.
     */
    public static Boolean isUserAuthenticated() {
        Token token = getToken();
        return (token != null && !TextUtils.isEmpty(token.getAccessToken()));
    }

    public static String getDeviceToken() {
        return getStringPreferences(PREF_DEVICE_TOKEN, null);
    }

    public static void saveDeviceToken(String token) {
        putPreferences(PREF_DEVICE_TOKEN, token);
    }

    /**
     * An empty default stands for "not set" and maps to null. saveServiceCurrent stores
     * toString(), and valueOf throws IllegalArgumentException unless that text names a LoginType
     * constant.
     */
    public static LoginType getServiceCurrent() {
        final String cache = getStringPreferences(PREF_SERVICE_CURRENT, "");
        return cache.isEmpty() ? null : LoginType.valueOf(cache);
    }

    public static void saveServiceCurrent(LoginType value) {
        putPreferences(PREF_SERVICE_CURRENT, value == null ? null : value.toString());
    }

    public static LoginType getServiceScope() {
        final String cache = getStringPreferences(PREF_SERVICE_SCOPE, "");
        return cache.isEmpty() ? null : LoginType.valueOf(cache);
    }

    public static void saveServiceScope(LoginType value) {
        putPreferences(PREF_SERVICE_SCOPE, value == null ? null : value.toString());
    }

    /**
     * The caller's current value is returned when no bus has been saved.
     */
    public static String getServiceBus(String current) {
        return getStringPreferences(PREF_SERVICE_BUS, current);
    }

    public static void saveServiceBus(String value) {
        putPreferences(PREF_SERVICE_BUS, value);
    }

    /**
     * Returns "" when no UUID has been saved; resetPreferences relies on this to re-store the
     * value.
     */
    public static String getUUID() {
        return getStringPreferences(PREF_UUID, "");
    }

    public static void saveUUID(String value) {
        putPreferences(PREF_UUID, value);
    }
}

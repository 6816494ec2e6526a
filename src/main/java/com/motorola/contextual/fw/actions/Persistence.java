/*
 * Reads and writes values by key through SharedPreferences. The app's own values go in the private
 * file named PACKAGE, values other apps read go in a world-readable file chosen by name, and the
 * rules engine's files are reached through createPackageContext. Every write commits
 * synchronously, so the value is stored before the call returns. An absent value reads as -1,
 * false, 0 or null, depending on its type.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Values kept in the app's own SharedPreferences, plus the preference files shared with the rules
 * engine.
 */
public final class Persistence implements Constants {
    private static final String TAG = "FWQA" + Persistence.class.getSimpleName();
    /** Read for an absent int: no brightness mode or level has it. */
    private static final int ABSENT_INT = -1;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
    }

    public static void commitValue(Context context, String key, int value) {
        // commit() blocks until the write finishes. Its boolean result is ignored, so a failed
        // write is not reported.
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void commitValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void commitValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static void commitValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int retrieveIntValue(Context context, String key) {
        return getPreferences(context).getInt(key, ABSENT_INT);
    }

    public static boolean retrieveBooleanValue(Context context, String key) {
        // An absent key reads as false, which cannot be told apart from a stored false.
        return getPreferences(context).getBoolean(key, false);
    }

    /** 0 when absent. */
    public static long retrieveLongValue(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    /** null when absent. */
    public static String retrieveValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /** Returns the String value removed, or null when there was none. */
    public static String removeValue(Context context, String key) {
        // The value is read before it is removed so that it can be returned. If key holds a value
        // that is not a String, getString throws.
        String value = retrieveValue(context, key);
        getPreferences(context).edit().remove(key).commit();
        return value;
    }

    /** Writes to the named preference file, which other apps may read. */
    public static void commitSharedValue(Context context, String prefName, String key, boolean value) {
        context.getSharedPreferences(prefName, Context.MODE_WORLD_READABLE).edit().putBoolean(key, value).commit();
    }

    /** An int from a preference file of the rules engine's package. */
    public static int retrieveIntFromUpgradeable(Context context, String prefName, String key) {
        try {
            // Opens the context of the rules engine's package to read its preference file. If that
            // package is not installed, a warning is logged and the absent value -1 is returned.
            Context rulesContext = context.createPackageContext(RULES_ENGINE_PACKAGE, Context.CONTEXT_RESTRICTED);
            return rulesContext.getSharedPreferences(prefName, Context.MODE_WORLD_READABLE).getInt(key, ABSENT_INT);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, RULES_ENGINE_PACKAGE + " not found");
            return ABSENT_INT;
        }
    }
}

/*
 * Static helpers that query and insert rows at one content provider Uri through the
 * ContentResolver. No state is kept between calls.
 */
package com.motorola.contextual.fw.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Reads and writes name/value pairs in the cloud store's device-setup provider, another app's
 * content provider at CONTENT_URI, with the columns NAME and VALUE. An insert replaces the value
 * stored under its name.
 */
public final class BlurDeviceSetupProxy {

    private static final String TAG = BlurDeviceSetupProxy.class.getSimpleName();
    public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.contextual.devicesetup/settings");
    public static final String NAME = "name";
    public static final String VALUE = "value";

    /** The value stored under name, null when there is none. */
    public static String readDeviceSetupProvider(Context context, String name) {
        String value = null;
        // The name is passed as a bound selection argument rather than concatenated into the
        // selection, so its characters are matched literally.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { VALUE }, NAME + "=?",
                new String[] { name }, null);
        if (cursor != null) {
            // Only the first matching row is read. A null cursor, as ContentResolver returns when
            // no provider is found, also gives null.
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    public static void setDeviceSetupProvider(ContentResolver resolver, String name, String value) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(VALUE, value);
        // A null Uri from insert means the row was not stored. This is logged but not reported to
        // the caller.
        if (resolver.insert(CONTENT_URI, values) == null) {
            Log.e(TAG, "Unable to store " + name);
        }
    }
}

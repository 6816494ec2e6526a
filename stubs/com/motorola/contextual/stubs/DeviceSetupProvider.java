package com.motorola.contextual.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.contextual.fw.util.BlurDeviceSetupProxy;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud store's device-setup provider at BlurDeviceSetupProxy.CONTENT_URI: keeps
 * name/value pairs. An insert replaces the value under its name; a query "name=?" answers that pair
 * and is noted in names read. The app neither updates nor deletes pairs.
 */
public class DeviceSetupProvider extends ContentProvider {

    private final Map<String, String> mValues = new HashMap<String, String>();
    /** The names asked for, in order. */
    public final List<String> namesRead = new ArrayList<String>();

    public static DeviceSetupProvider install() {
        return Robolectric.setupContentProvider(DeviceSetupProvider.class, BlurDeviceSetupProxy.CONTENT_URI.getAuthority());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(BlurDeviceSetupProxy.NAME);
        mValues.put(name, values.getAsString(BlurDeviceSetupProxy.VALUE));
        return Uri.withAppendedPath(uri, name);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String name = selectionArgs[0];
        namesRead.add(name);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (mValues.containsKey(name)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = BlurDeviceSetupProxy.NAME.equals(projection[i]) ? name : mValues.get(name);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

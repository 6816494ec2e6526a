/*
 * Imitates the debug content provider in memory, registered for Robolectric under the authority of
 * DebugQA.CONTENT_URI.
 */
package com.motorola.contextual.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.contextual.fw.actions.DebugQA;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics debug provider, content://com.motorola.contextual.analytics/debug: keeps
 * the rows inserted, each with its _id, and answers a query with all of them, in DebugQA.Columns or the
 * projection asked for. The app neither updates nor deletes rows.
 */
public class DebugProvider extends ContentProvider {

    private final List<ContentValues> mRows = new ArrayList<ContentValues>();

    public static void install() {
        Robolectric.setupContentProvider(DebugProvider.class, DebugQA.CONTENT_URI.getAuthority());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(DebugQA.Columns._ID, mRows.size() + 1);
        mRows.add(row);
        return ContentUris.withAppendedId(uri, mRows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Selection, its arguments and sortOrder are ignored, so every query returns all rows in
        // insertion order.
        String[] columns = (projection == null) ? DebugQA.Columns.NAMES : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : mRows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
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

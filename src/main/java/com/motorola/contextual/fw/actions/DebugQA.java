/*
 * Writes one row of a debug trail into the analytics content provider at CONTENT_URI, whose column
 * names sit in the nested key interfaces. write puts each non-null field into ContentValues and
 * always adds the direction plus this package as the component. It reports whether the insert
 * returned a URI. writeDebug works out the request status from the direction before calling write,
 * and generateReqRespKey supplies a time-based key to pair a request with its answer.
 */
package com.motorola.contextual.fw.actions;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Date;

public class DebugQA implements Constants {
    private static final String TAG = "FWQA" + DebugQA.class.getSimpleName();
    /** The base URI */
    public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.contextual.analytics/debug");
    /** The DB columns */
    public interface Columns extends BaseColumns { String[] NAMES = { _ID, Direction.KEY, Timestamp.KEY, Mode.KEY, Component.KEY, ComponentInst.KEY, FromTo.KEY, State.KEY, RequestID.KEY, ReqStatus.KEY, Data.KEY, Data2.KEY, Data3.KEY, Data4.KEY, Data5.KEY}; }
    public interface Direction { String KEY = "direction"; String IN = "in"; }
    public interface Timestamp { String KEY = "timestamp"; }
    public interface Mode { String KEY = "modekey"; }
    public interface Component { String KEY = "compkey"; }
    public interface ComponentInst { String KEY = "compinstkey"; }
    public interface FromTo { String KEY = "fromto"; }
    public interface State { String KEY = "state"; }
    public interface RequestID { String KEY = "requestid"; }
    public interface ReqStatus { String KEY = "reqstatus"; }
    public interface Data { String KEY = "data"; }
    public interface Data2 { String KEY = "data2"; }
    public interface Data3 { String KEY = "data3"; }
    public interface Data4 { String KEY = "data4"; }
    public interface Data5 { String KEY = "data5"; }

    public static boolean write(Context context, String modeKey, String direction, String fromTo,
                                String action, String request, String reqStatus, String data, String data2, String compInstKey) {
        ContentValues values = new ContentValues();
        values.put(Direction.KEY, direction);
        if(modeKey != null) values.put(Mode.KEY, modeKey);
        if(fromTo != null) values.put(FromTo.KEY, fromTo);
        if(action != null) values.put(State.KEY, action);
        if(request != null) values.put(RequestID.KEY, request);
        if(reqStatus != null) values.put(ReqStatus.KEY, reqStatus);
        if(data != null) values.put(Data.KEY, data);
        if(data2 != null) values.put(Data2.KEY, data2);
        if(compInstKey != null) values.put(ComponentInst.KEY, compInstKey);
        // The component column is always this package name, whatever the caller passes.
        values.put(Component.KEY, PACKAGE);
        Uri uri = null;
        try {
            // Any exception from the provider is logged and becomes a false return instead of
            // reaching the caller.
            uri = context.getContentResolver().insert(CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Error: Cannot write to Debug Provider :"+e.toString());
        }
        return uri != null;
    }

    public static void writeDebug(Context context, String modeKey, String direction,
        String fromTo, String action, String request, String data, String data2,String compInstKey) {
        // direction must not be null. IN gives requested, and any other value, such as out, gives
        // completed.
        String reqStatus = direction.equals(Direction.IN) ? "requested" : "completed";
        write(context, modeKey, direction, fromTo, action, request, reqStatus, data, data2, compInstKey);
    }

    public static String generateReqRespKey() {
        // Milliseconds since the epoch as decimal text, so two calls in the same millisecond
        // return the same key.
        Date d = new Date();
        return Long.toString(d.getTime());
    }
}

/*
 * Records debug messages sent as intents. Each intent's extras are read on the IntentService
 * worker thread and written as one row through DebugQA.writeDebug.
 */
package com.motorola.contextual.fw.actions;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

public class DebugService extends IntentService implements Constants {
    private static final String TAG = "FWQA" + DebugService.class.getSimpleName();
    private boolean mPrioritySet = false;

    public DebugService() {
        super("DebugService");
    }

    public DebugService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG," onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lowers the worker thread's priority once, on the first intent, because later intents for
        // this service instance run on the same thread.
        if (!mPrioritySet) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            mPrioritySet = true;
        }
        String fromTo = intent.getStringExtra("com.motorola.intent.extra.TO_FROM");
	String dbgString = intent.getStringExtra("com.motorola.intent.extra.DBG_STRING");
	String compInstKey = intent.getStringExtra("com.motorola.intent.extra.ACTION_KEY");
	String modeKey = intent.getStringExtra("com.motorola.intent.extra.RULE_KEY");
	String debugReqResp = intent.getStringExtra("com.motorola.intent.extra.REQ_RESP");
	String direction = intent.getStringExtra("com.motorola.intent.extra.DIRECTION");
	// A missing direction counts as incoming, so the row is marked requested.
	direction = direction == null ? DebugQA.Direction.IN : direction;
	String status = intent.getStringExtra("com.motorola.intent.extra.STATUS");
        Log.i(TAG, fromTo + " " + dbgString + " " + compInstKey + " " + modeKey +
	    " " + debugReqResp+" "+status);
	// Arguments map by position: the debug string goes to the state column, the request/response
	// key to the request column and the status to the data column.
	DebugQA.writeDebug(getApplicationContext(), modeKey, direction,
	    fromTo, dbgString, debugReqResp, status, null, compInstKey);
    }
}

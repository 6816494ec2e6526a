/*
 * Receives the timer alarms of deferred actions and hands each to the action instance looked up by
 * the intent's action-key extra. The intent action decides the type: the CellularData timer calls
 * handleTimer(context), while the Sync timer also passes the intent so its request type extra
 * reaches setState.
 */
package com.motorola.contextual.fw.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimerReceiver extends BroadcastReceiver implements Constants {

	private static final String TAG = "FWQA" + TimerReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent == null) || (intent.getAction() == null)) {
			Log.w(TAG, "Null intent or action");
		} else {
			Log.i(TAG,"In onReceive to handle "+intent.toUri(0));
			String myAction = intent.getAction();
			String actionKey = intent.getStringExtra("com.motorola.intent.extra.ACTION_KEY");

			// Intents without an action key are dropped, and any other action falls through
			// unhandled.
			if ((myAction != null) && (actionKey != null)) {
				if (myAction.equals("com.motorola.contextual.actions.CellularData.Timer")) {
					CellularData sai = (CellularData) ActionHelper.getAction(actionKey);
					if (sai != null) sai.handleTimer(context);
				} else if (myAction.equals("com.motorola.contextual.actions.Sync.Timer")) {
                    Sync sai = (Sync) ActionHelper.getAction(actionKey);
					if (sai != null) sai.handleTimer(context, intent);
				}
			}
		}
	}
}

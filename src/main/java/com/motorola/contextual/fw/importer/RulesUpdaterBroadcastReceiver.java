/*
 * Receives the RULES_UPDATER launch broadcast and hands its download flag and import type to
 * RulesUpdaterService, which does the actual work. A null intent or any other action is only
 * logged.
 */
package com.motorola.contextual.fw.importer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RulesUpdaterBroadcastReceiver extends BroadcastReceiver implements Constants {

    private static final String TAG = RulesUpdaterBroadcastReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "intent is null");
        } else {
            String action = intent.getAction();
            if (action != null && action.equals("com.motorola.contextual.launch.RULES_UPDATER")) {
                // When the extras are absent the defaults are download true and type 0. Both
                // values are copied unchanged into the service intent.
                boolean isDownload = intent.getBooleanExtra("com.motorola.contextual.intent.extra.IS_DOWNLOAD", true);
                int ruleType = intent.getIntExtra("com.motorola.contextual.smartrules.importtype", 0);
                Intent newIntent = new Intent(context, RulesUpdaterService.class);
                newIntent.putExtra("com.motorola.contextual.intent.extra.IS_DOWNLOAD", isDownload);
                newIntent.putExtra("com.motorola.contextual.smartrules.importtype", ruleType);

                // startService returns null when the service can't be found, so only that case is
                // logged here.
                if (context.startService(newIntent) == null) {
                    Log.e(TAG, "context.startService() failed for: " + RulesUpdaterService.class.getSimpleName());
                }
            } else {
                Log.e(TAG, "Action type does not match");
            }

        }
    }
}

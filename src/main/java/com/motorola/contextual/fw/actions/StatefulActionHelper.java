/*
 * Sends a start-service intent to SettingsService carrying the action key and a register flag. The
 * service does the watching, so either call returns before any observer is added or removed.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Has SettingsService start or stop watching an action's settings.
 */
public final class StatefulActionHelper implements Constants {
    private static final String TAG = "FWQA" + StatefulActionHelper.class.getSimpleName();

    public static void registerForSettingChanges(Context context, String actionKey) {
        startSettingsService(context, actionKey, true);
    }

    public static void deregisterFromSettingChanges(Context context, String actionKey) {
        startSettingsService(context, actionKey, false);
    }

    private static void startSettingsService(Context context, String actionKey, boolean register) {
        Intent intent = new Intent(context, SettingsService.class);
        intent.putExtra(EXTRA_ACTION_KEY, actionKey);
        intent.putExtra(EXTRA_REGISTER, register);
        // startService returns null when the service cannot be found. The failure is only logged,
        // and the caller is not told.
        if (context.startService(intent) == null) {
            Log.e(TAG, "Start service failed for : " + SettingsService.class.getSimpleName());
        }
    }
}

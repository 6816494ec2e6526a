/*
 * Handles each intent on an IntentService worker thread. It first reports platform power-save
 * capabilities, then, for a data-clear request, lets each framework action react. Two PowerManager
 * query methods are looked up by name, and a missing method or a null result counts as
 * unsupported. Both flags go out in a powersetting broadcast on every intent, and only the
 * DATA_CLEAR action triggers revertActions.
 */
package com.motorola.contextual.fw.actions;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Method;

public class SmartActionsDataClearService extends IntentService implements Constants {
    private static final String TAG = "FWQA" + SmartActionsDataClearService.class.getSimpleName();

    public SmartActionsDataClearService() {
        super("DebugService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG," onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	boolean isDisplayCurveSupported = false;
	boolean isCpuPowerSaveSupported = false;
	final String action = intent.getAction();

	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	Method	displaySaverApi = Utils.getMethod(pm, "isDisplayBrightnessPowerSaveSupported", null);
	if (displaySaverApi != null) {
	    // A non-null result is cast to Boolean, so the queried method is expected to return a
	    // boolean.
	    Object supported = Utils.invokeMethod(pm, displaySaverApi, null);
	    if (supported == null) {
		isDisplayCurveSupported = false;
	    } else {
		isDisplayCurveSupported = ((Boolean)supported).booleanValue();
	    }
	}

	Method	cpuPowerSaverApi = Utils.getMethod(pm, "isCpuPowerSaveSupported", null);
	if (cpuPowerSaverApi != null) {
	    Object supported = Utils.invokeMethod(pm, cpuPowerSaverApi, null);
	    if (supported == null) {
		isCpuPowerSaveSupported = false;
	    } else {
		isCpuPowerSaveSupported = ((Boolean)supported).booleanValue();
	    }
	}

	Log.i(TAG, "isDisplayCurveSupported is "+isDisplayCurveSupported);
	Log.i(TAG, "isCpuPowerSaveSupported is "+isCpuPowerSaveSupported);
	Intent intentPowerSetting = new Intent("com.motorola.contextual.powersetting");
	intentPowerSetting.putExtra("display_curve_supported", isDisplayCurveSupported);
	intentPowerSetting.putExtra("cpu_powersave_supported", isCpuPowerSaveSupported);
	// Sent for every intent, whatever its action, before the data-clear check.
	sendBroadcast(intentPowerSetting);

        if(action != null && action.equals("com.motorola.contextual.smartrules.DATA_CLEAR")) {
            revertActions(getApplicationContext());
        }
    }

    private void revertActions(Context context){
        // Keys with no action found are skipped, and each action found is given its own publisher
        // key.
        for (String pubKey: FW_PUBLISHER_KEYS){
            Action action = ActionHelper.getAction(pubKey);
            if (action != null){
                action.handleCoreDataCleared(context, pubKey);
            }
        }
    }
}

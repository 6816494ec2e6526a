/*
 * Switches the CPU between performance and power-saver mode as a rule action. setState reads the
 * mode extra and calls a PowerManager method looked up by name. On devices without that method
 * nothing changes, yet setState still returns true. Configs and descriptions are built from, and
 * read back out of, intent URIs that hold only a mode and a config version. The action watches no
 * setting, so its setting-change methods do nothing, report FAILURE or return null.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.contextual.fw.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ProcessorSpeed extends StatefulAction implements Constants {

    private static final String TAG = "FWQA" + ProcessorSpeed.class.getSimpleName();
    /**
     * Mode values carried in the mode extra. A missing extra defaults to PERFORMANCE everywhere it
     * is read.
     */
    private interface CpuMode {
        int PERFORMANCE = 0;
        int POWER_SAVER = 1;
    }
    /**
     * Built from this package's name, giving com.motorola.contextual.fw.actions.ProcessorSpeed,
     * and returned by getActionKey.
     */
    private static final String PROCESSOR_SPEED_ACTION_KEY = ACTION_KEY_PREFIX + ProcessorSpeed.class.getSimpleName();
    private static final String PROCESSOR_SPEED_PUB_KEY = "com.motorola.contextual.actions." + ProcessorSpeed.class.getSimpleName();
    private int mOldMode = CpuMode.PERFORMANCE;
    /**
     * Last mode requested through setState, which getState and getSettingString describe.
     */
    private int mMode = CpuMode.PERFORMANCE;

    @Override
    public boolean setState(final Context context, Intent setStateIntent) {
        mMode = setStateIntent.getIntExtra("mode", CpuMode.PERFORMANCE);
	Log.i(TAG,"Mode is "+mMode);
	setProcessorMode(context, mMode);
	return true;
    }

    @Override
    public String getState(Context context) {
	return getSettingString(context);
    }

    @Override
    public String getSettingString(Context context) {
        return getUserString(context, mMode);
    }

    @Override
    public String getDefaultSetting(Context context) {
        // Built from mOldMode, which starts as PERFORMANCE.
        return getConfig(mOldMode);
    }

    @Override
    public String getDefaultSetting(Context context, Intent updateConfigIntent) {
	return getUpdatedConfig(context, updateConfigIntent);
    }

    /**
     * @param context - context
     * @param state - The CPU mode
     * @return - The user readable CPU mode
     */
    private static String getUserString(Context context, int state) {
	// Any value other than PERFORMANCE reads as power saver.
	return state == CpuMode.PERFORMANCE ? context.getString(R.string.ps_performance) : context.getString(R.string.ps_powersaver);
    }


    @Override
    public void registerForSettingChanges(Context context) {
	// setState is used to set the processor speed. Hence no need to handle setting changes
    }
    @Override
    public void deregisterFromSettingChanges(Context context) { }

    @Override
    public String getActionString(Context context) {
	return context.getString(R.string.processor_speed);
    }

    @Override
    public Status handleSettingChange(Context context, Object property) {
	Log.e(TAG, "handleSettingChange : Canot come here");
        return Status.FAILURE;
    }

    @Override
    public String[] getSettingToObserve() {
        return null;
    }

    @Override
    public String getActionKey() {
	return PROCESSOR_SPEED_ACTION_KEY;
    }

    @Override
    public Uri getUriForSetting(String propertyToLookUp) {
        return null;
    }

    @Override
    public String getUpdatedConfig(Context context, Intent updateConfigIntent) {
	final int mode = updateConfigIntent.getIntExtra("mode", CpuMode.PERFORMANCE);
	return getConfig(mode);
    }

    private static void setProcessorMode(Context context, int state) {
	PowerManager pm = (PowerManager)context.getSystemService (Context.POWER_SERVICE);
	// Looked up by reflection so the class still runs when the platform lacks the method. A null
	// lookup skips the call entirely.
	Method cpuPowerSaverApi = Utils.getMethod(pm, "setCpuPowerSaveEnabled", new Class[]{boolean.class});
	if (cpuPowerSaverApi != null) {
	    // Only POWER_SAVER enables power save; PERFORMANCE and any other value disable it.
	    if (state == CpuMode.POWER_SAVER) {
		Utils.invokeMethod(pm, cpuPowerSaverApi, new Object[]{true});
	    } else {
		Utils.invokeMethod(pm, cpuPowerSaverApi, new Object[]{false});
	    }
	}
    }

    /**
     * Produces the URI format that getDescription and getUpdatedConfig read back, for example mode
     * 1 with config version 1.0.
     */
    protected final String getConfig(int mode) {
	Intent configIntent = new Intent();
	configIntent.putExtra("com.motorola.smartactions.intent.extra.CONFIG_VERSION", 1.0);
	configIntent.putExtra("mode", mode);
	Log.i(TAG, "getConfig : "+configIntent.toUri(0));
        return configIntent.toUri(0);
    }

    @Override
    public String getDescription(Context context, Intent configIntent) {
	final int mode = configIntent.getIntExtra("mode", CpuMode.PERFORMANCE);
	String string;
	if (mode == CpuMode.PERFORMANCE) {
	    string = context.getString(R.string.ps_performance);
	} else {
	    string = context.getString(R.string.ps_powersaver);
	}
	Log.i(TAG, "getDescription : "+string);
        return string;
    }

    /**
     * Both list methods return empty lists, so this action offers no preset configs or
     * descriptions.
     */
    @Override
    public List<String> getConfigList(Context context) {
	// not needed
	return new ArrayList<String>();
    }

    @Override
    public List<String> getDescriptionList(Context context) {
	// not needed
	return new ArrayList<String>();
    }

}

/*
 * Toggles mobile data as a rule action, either at once or after a delay of whole minutes. setState
 * either applies the state directly or stores it under cd_pending_action and arms a wake-up alarm
 * whose broadcast carries this action key. handleTimer later applies that stored value and clears
 * it. cd_current_state holds the last state this class applied, and handleSettingChange compares
 * it with the global mobile_data setting to spot changes made elsewhere. A new setState call, or a
 * detected outside change, cancels any delayed change still waiting.
 */
package com.motorola.contextual.fw.actions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.contextual.fw.R;

import java.util.ArrayList;
import java.util.List;

public class CellularData extends BinarySetting implements Constants {

    private final static String TAG = "FWQA" + CellularData.class.getSimpleName();
    /**
     * Alarm broadcast intent, used both to arm and to cancel the alarm. PendingIntent matching
     * ignores extras, so cancel finds the alarm whether or not the action-key extra has been added
     * yet.
     */
    private Intent mDataAlarmIntent = new Intent("com.motorola.contextual.actions.CellularData.Timer");

    CellularData() {
        mActionKey = "com.motorola.contextual.actions.CellularData";
    }

    @Override
    public boolean setState(Context context, Intent setStateIntent) {
        // Cancelling first means a newer request replaces an earlier delayed one instead of both
        // firing.
        removePendingAction(context);
        final ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mOldState = connectivityManager.getMobileDataEnabled();
        // The delay is in minutes, and 0 or a missing extra applies the state now. A missing state
        // extra means enable.
        int waitTimeInMin = setStateIntent.getIntExtra("delay", 0);
        mState = setStateIntent.getBooleanExtra("state", true);

        Log.i(TAG, "SetState : State to be set: " + mState + ";Delay: " + waitTimeInMin);
        if (waitTimeInMin > 0) {
    	    final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            mDataAlarmIntent.putExtra("com.motorola.intent.extra.ACTION_KEY", "com.motorola.contextual.actions.CellularData");
    	    final PendingIntent pi = PendingIntent.getBroadcast(context, 0, mDataAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    // The long literals keep the multiply in long arithmetic. A delay of 5 gives 5 * 60 *
    	    // 1000 = 300000 ms from now.
    	    final long waitTimeMilliSec = waitTimeInMin * 60L * 1000L;
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + waitTimeMilliSec, pi);
            // Stored as the text true or false, which handleTimer turns back into a boolean with
            // equals("true").
            Persistence.commitValue(context, "cd_pending_action", mState? "true":"false");
            Log.i(TAG, "state to be set after timer expires- "+mState);
        } else {
            // Recorded before the change, so the setting change this call causes reads as
            // NO_CHANGE in handleSettingChange.
            Persistence.commitValue(context, "cd_current_state", mState);
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(mState);
            Log.i(TAG, "Cellular Data state set to, Committed value " + connectivityManager.getMobileDataEnabled() +", " + Persistence.retrieveBooleanValue(context, "cd_current_state"));
        }
        return true;
    }

    @Override
    public void registerForSettingChanges(Context context) {
        Log.i(TAG, "registerForSettingChanges : " + mActionKey);
        StatefulActionHelper.registerForSettingChanges(context, mActionKey);
    }

    @Override
    public void deregisterFromSettingChanges(Context context) {
        StatefulActionHelper.deregisterFromSettingChanges(context, mActionKey);
    }


    @Override
    public String getActionString(Context context) {
	return context.getString(R.string.toggle_data);
    }

    @Override
    public Status handleSettingChange(Context context, Object property) {
        Status settingChanged = Status.FAILURE;
        boolean dataEnabled = false;
        Log.i(TAG, "handleSettingChange");
        if (property instanceof String) {
            String propertyToLookUp = (String)property;
            try {
                // Compares the last state this class applied with the live global value, where 1
                // means enabled. A property that is not a String, or a missing setting, leaves the
                // result at FAILURE.
                final boolean oldState = Persistence.retrieveBooleanValue(context, "cd_current_state");
                dataEnabled = Settings.Global.getInt(context.getContentResolver(), propertyToLookUp) == 1;
                mState = dataEnabled;
                if (oldState != mState) {
                    settingChanged = Status.SUCCESS;
                    // A change made elsewhere overrides any delayed change still waiting.
                    removePendingAction(context);
                } else {
                    settingChanged = Status.NO_CHANGE;
                }
            } catch (Settings.SettingNotFoundException e) {
                Log.w(TAG, "Setting Not Found");
            }
        }
        return settingChanged;
    }

    public boolean handleTimer(Context context) {
        boolean timerHandled = false;

        // Null means no delayed change is waiting, for example because it was cancelled. In that
        // case nothing changes and false is returned.
        String stateToSet = Persistence.retrieveValue(context, "cd_pending_action");
        if (stateToSet != null) {
	    mState = stateToSet.equals("true");
	    // Removed before applying, so a repeated timer broadcast finds nothing and does not apply
	    // it twice.
	    Persistence.removeValue(context, "cd_pending_action");
	    final ConnectivityManager connectivityManager =
		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    Log.i(TAG, "state to be set - "+mState);
	    mOldState = connectivityManager.getMobileDataEnabled();
	    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(mState);
	    Persistence.commitValue(context, "cd_current_state", mState);
	    timerHandled = true;
        }

        return timerHandled;
    }

    @Override
    public String[] getSettingToObserve() {
        return new String[]{"mobile_data"};
    }

    @Override
    public Uri getUriForSetting(String propertyToLookUp) {
        return Settings.Global.getUriFor(propertyToLookUp);
    }


    private void removePendingAction(Context context) {
        Log.i(TAG, "removePendingAction");
        // The alarm is cancelled only when a pending value was actually stored, judged by a
        // non-null removed value.
        String actionRemoved = Persistence.removeValue(context, "cd_pending_action");
        if (actionRemoved != null) {
    	    final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	    final PendingIntent pi = PendingIntent.getBroadcast(context, 0, mDataAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    am.cancel(pi);
        }
    }


    @Override
    public final String getConfig(boolean state) {
	// Configs are intent URIs. The delay is always 0 here, so a config built this way applies
	// immediately.
	Intent configIntent = new Intent();
	configIntent.putExtra("com.motorola.smartactions.intent.extra.CONFIG_VERSION", 1.0);
	configIntent.putExtra("state", state);
	configIntent.putExtra("delay", 0);
	return configIntent.toUri(0);
    }

    @Override
    public String getUpdatedConfig(Context context, Intent updateConfigIntent) {
	// Keeps only the state; any delay in the incoming intent is dropped and becomes 0.
	final boolean state = updateConfigIntent.getBooleanExtra("state", true);
	return getConfig(state);
    }

    @Override
    public List<String> getConfigList(Context context) {
	List<String> configList = new ArrayList<String>();
	// Two fixed configs, enable first and disable second.
	configList.add(getConfig(true));
	configList.add(getConfig(false));
	return configList;
    }

}

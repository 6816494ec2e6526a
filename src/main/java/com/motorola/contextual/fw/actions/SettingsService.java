/*
 * Keeps, for each action key, the handles returned by the action's registerObserver, one for each
 * setting in getSettingToObserve. Every start command first drops the key's old handles and then
 * registers again when EXTRA_REGISTER is true, so repeated registrations never stack. An observed
 * change is passed to the action, and only a SUCCESS result is broadcast, as a
 * REQUEST_STATE_CHANGE response carrying the new setting string. The service stops itself once it
 * watches no key.
 */
package com.motorola.contextual.fw.actions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the settings of the actions that rules hold, and answers the rules engine with a state
 * change when a user changes one. Started by StatefulActionHelper; stops when it watches nothing.
 */
public class SettingsService extends Service implements Constants {
    private static final String TAG = "FWQA" + SettingsService.class.getSimpleName();

    /** What an action's registerObserver returns; its deregisterObserver takes it back. */
    public interface Handle {
    }

    /** Called by an action's observer when the setting it watches changes. */
    public interface ObserverHandle {
        void onChange(boolean selfChange);

        String getSetting();
    }

    /** The handles of each watched action key, one for each of its settings. */
    private final Map<String, List<Handle>> mHandles = new HashMap<String, List<Handle>>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        String actionKey = intent.getStringExtra(EXTRA_ACTION_KEY);
        Action action = ActionHelper.getAction(actionKey);
        if (action instanceof StatefulAction) {
            stopWatching(actionKey, (StatefulAction) action);
            if (intent.getBooleanExtra(EXTRA_REGISTER, false)) {
                startWatching(actionKey, (StatefulAction) action);
            }
        } else {
            Log.e(TAG, "No action for " + actionKey);
        }
        // stopSelf(startId) stops the service only if no newer start has arrived, so a register
        // queued behind a deregister keeps the service running.
        if (mHandles.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void startWatching(final String actionKey, final StatefulAction action) {
        List<Handle> handles = new ArrayList<Handle>();
        for (final String setting : action.getSettingToObserve()) {
            Log.i(TAG, "Watching " + setting + " for " + actionKey);
            // Each anonymous handle captures its own setting, so a change is reported for exactly
            // the setting that was watched.
            handles.add(action.registerObserver(this, new ObserverHandle() {
                @Override
                public void onChange(boolean selfChange) {
                    onSettingChange(actionKey, action, setting);
                }

                @Override
                public String getSetting() {
                    return setting;
                }
            }));
        }
        mHandles.put(actionKey, handles);
    }

    private void stopWatching(String actionKey, StatefulAction action) {
        List<Handle> handles = mHandles.remove(actionKey);
        if (handles != null) {
            for (Handle handle : handles) {
                action.deregisterObserver(this, handle);
            }
        }
    }

    private void onSettingChange(String actionKey, StatefulAction action, String setting) {
        if (action.handleSettingChange(this, setting) == StatefulAction.Status.SUCCESS) {
            Intent answer = new Intent(ACTION_RESPONSE);
            answer.putExtra(EXTRA_ACTION_KEY, actionKey);
            answer.putExtra(EXTRA_REQUEST_TYPE, REQUEST_STATE_CHANGE);
            // A fresh request id is made because this answer responds to no request from the
            // engine.
            answer.putExtra(EXTRA_DEBUG_REQRESP, DebugQA.generateReqRespKey());
            answer.putExtra(EXTRA_STATUS, STATUS_SUCCESS);
            answer.putExtra(EXTRA_STATE, action.getSettingString(this));
            Utils.sendResponse(this, answer);
        }
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy of the keys because stopWatching removes entries from mHandles.
        for (String actionKey : new ArrayList<String>(mHandles.keySet())) {
            stopWatching(actionKey, (StatefulAction) ActionHelper.getAction(actionKey));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Carries the request flow shared by every stateful action. handleRequest checks the config, then
 * fires, reverts, refreshes or lists through the abstract hooks, putting the results into the
 * answer intent. A fire sets the state and starts watching the setting. A revert stops watching
 * and sets a default config marked with a restore extra. registerObserver and deregisterObserver
 * give SettingsService handles based on a ContentObserver for each setting's Uri.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * An action that sets a setting, reverts it to what it was, describes its configs, and can watch
 * the setting for a user's own change. A config is an intent URI string.
 */
public abstract class StatefulAction extends Action implements Constants {
    private static final String TAG = "FWQA" + StatefulAction.class.getSimpleName();

    public enum Status { SUCCESS, FAILURE, NO_CHANGE }

    public abstract boolean setState(Context context, Intent intent);

    public abstract String getState(Context context);

    public abstract String getSettingString(Context context);

    /** The config saved before the last fire. */
    public abstract String getDefaultSetting(Context context);

    /** The default config the rules engine kept. */
    abstract String getDefaultSetting(Context context, Intent intent);

    public abstract void registerForSettingChanges(Context context);

    public abstract void deregisterFromSettingChanges(Context context);

    public abstract String getActionString(Context context);

    /** SUCCESS when the observed setting was changed by someone other than this action. */
    public abstract Status handleSettingChange(Context context, Object observedSetting);

    public abstract String[] getSettingToObserve();

    public abstract String getActionKey();

    public abstract Uri getUriForSetting(String setting);

    public abstract String getDescription(Context context, Intent configIntent);

    public abstract String getUpdatedConfig(Context context, Intent configIntent);

    public abstract List<String> getConfigList(Context context);

    public abstract List<String> getDescriptionList(Context context);

    /**
     * Watches the handle's setting with a ContentObserver on its Uri, which calls back on the main
     * thread.
     */
    public SettingsService.Handle registerObserver(Context context, SettingsService.ObserverHandle obsHdl) {
        // The observer is itself the handle, and deregisterObserver casts it back to unregister
        // it.
        SettingObserver observer = new SettingObserver(obsHdl);
        // notifyForDescendants is false, so only a change to this exact Uri is reported.
        context.getContentResolver().registerContentObserver(getUriForSetting(obsHdl.getSetting()), false, observer);
        return observer;
    }

    public void deregisterObserver(Context context, SettingsService.Handle handle) {
        // A handle of any other type, such as one from an overriding registerObserver, is ignored
        // here.
        if (handle instanceof SettingObserver) {
            context.getContentResolver().unregisterContentObserver((SettingObserver) handle);
        }
    }

    private static class SettingObserver extends ContentObserver implements SettingsService.Handle {
        private final SettingsService.ObserverHandle mObserver;

        SettingObserver(SettingsService.ObserverHandle observer) {
            // Running onChange on the main looper puts it on the same thread as SettingsService's
            // own callbacks.
            super(new Handler(Looper.getMainLooper()));
            mObserver = observer;
        }

        @Override
        public void onChange(boolean selfChange) {
            mObserver.onChange(selfChange);
        }
    }

    @Override
    boolean handleRequest(Context context, int requestType, Intent config, Intent answer) {
        // List and revert may come without a config. Fire and refresh need one, and when it is
        // missing the request fails before any state changes.
        if (config == null && (requestType == REQUEST_FIRE || requestType == REQUEST_REFRESH)) {
            Log.e(TAG, "No config for request " + requestType);
            return false;
        }
        boolean status = true;
        switch (requestType) {
        case REQUEST_FIRE:
            // The request type is put into the config so setState sees it, just as revert puts
            // REQUEST_REVERT into its default config.
            config.putExtra(EXTRA_REQUEST_TYPE, requestType);
            status = setState(context, config);
            // Watching starts even when setState failed. The answer's state comes from getState,
            // not from the config.
            registerForSettingChanges(context);
            answer.putExtra(EXTRA_STATE, getState(context));
            break;
        case REQUEST_REVERT:
            status = revert(context, config);
            answer.putExtra(EXTRA_STATE, getState(context));
            break;
        case REQUEST_REFRESH:
            // The description is built from the updated config rather than the one sent, so the
            // two always match. For example, BinarySetting turns a config with no state into an on
            // config, which is then described as on.
            String updatedConfig = getUpdatedConfig(context, config);
            try {
                answer.putExtra(EXTRA_DESCRIPTION, getDescription(context, Intent.parseUri(updatedConfig, 0)));
                answer.putExtra(EXTRA_CONFIG, updatedConfig);
            } catch (URISyntaxException e) {
                Log.e(TAG, "Bad config " + updatedConfig);
                status = false;
            }
            break;
        case REQUEST_LIST:
            answer.putExtra(EXTRA_ACTION_STRING, getActionString(context));
            // The lists are copied into ArrayLists because putStringArrayListExtra takes only that
            // type. Configs and descriptions must stay in the same order.
            answer.putStringArrayListExtra(EXTRA_CONFIG_LIST, new ArrayList<String>(getConfigList(context)));
            answer.putStringArrayListExtra(EXTRA_DESCRIPTION_LIST, new ArrayList<String>(getDescriptionList(context)));
            break;
        default:
            Log.e(TAG, "Unknown request type " + requestType);
            status = false;
        }
        return status;
    }

    /**
     * Sets the default config, the one the rules engine kept when config is not null, and stops
     * watching the setting.
     */
    boolean revert(Context context, Intent config) {
        // Called first, so watching ends even when the default config fails to parse or to set.
        deregisterFromSettingChanges(context);
        String defaultConfig = (config == null) ? getDefaultSetting(context) : getDefaultSetting(context, config);
        try {
            Intent defaultIntent = Intent.parseUri(defaultConfig, 0);
            // Marks the default intent as a restore and gives it the revert request type, the
            // counterpart of the type a fire puts into its config.
            defaultIntent.putExtra("com.motorola.intent.action.RESTORE_DEFAULT", true);
            defaultIntent.putExtra(EXTRA_REQUEST_TYPE, REQUEST_REVERT);
            return setState(context, defaultIntent);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Bad default config " + defaultConfig);
            return false;
        }
    }

    @Override
    public void handleCoreDataCleared(Context context, String pubKey) {
        Log.i(TAG, "handleCoreDataCleared " + pubKey);
        // A null config makes revert use the config saved before the last fire.
        revert(context, null);
    }
}

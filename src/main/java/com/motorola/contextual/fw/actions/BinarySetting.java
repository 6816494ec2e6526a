/*
 * Supplies the config and description side of StatefulAction for on/off settings. A config is an
 * intent URI carrying a version and a boolean state, and a description is the localized on or off
 * string. Revert's default config is built from mOldState. Subclasses supply setState, the watched
 * settings and mActionKey, and they keep mState and mOldState current.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.contextual.fw.R;

import java.util.Arrays;
import java.util.List;

/**
 * An on/off action. Its config holds the boolean "state" extra.
 */
public abstract class BinarySetting extends StatefulAction implements Constants {

    /**
     * getActionKey returns this field, so it stays null unless a subclass sets it.
     */
    protected String mActionKey;
    /** The state last set or observed. */
    protected boolean mState;
    /** The state before the last fire, which revert restores; on, the device's default, until then. */
    protected boolean mOldState = true;

    public String getConfig(boolean state) {
        // toUri(0) flattens the intent into the string that travels as EXTRA_CONFIG and that
        // Intent.parseUri reads back.
        Intent configIntent = new Intent();
        configIntent.putExtra("com.motorola.smartactions.intent.extra.CONFIG_VERSION", 1.0);
        configIntent.putExtra("state", state);
        return configIntent.toUri(0);
    }

    @Override
    public String getUpdatedConfig(Context context, Intent configIntent) {
        // A config without a state extra is read as on, so a refresh rewrites it as an explicit on
        // config carrying the current version.
        return getConfig(configIntent.getBooleanExtra("state", true));
    }

    /** On, then off: in the order of getDescriptionList. */
    @Override
    public List<String> getConfigList(Context context) {
        return Arrays.asList(getConfig(true), getConfig(false));
    }

    @Override
    public String getDescription(Context context, Intent configIntent) {
        return getOnOffString(context, configIntent.getBooleanExtra("state", true));
    }

    @Override
    public List<String> getDescriptionList(Context context) {
        return Arrays.asList(getOnOffString(context, true), getOnOffString(context, false));
    }

    @Override
    public String getState(Context context) {
        return getSettingString(context);
    }

    @Override
    public String getSettingString(Context context) {
        return getOnOffString(context, mState);
    }

    @Override
    public String getDefaultSetting(Context context) {
        // Built from mOldState, so a revert that has no engine-kept config sets the state saved at
        // the last fire.
        return getConfig(mOldState);
    }

    @Override
    String getDefaultSetting(Context context, Intent intent) {
        return getUpdatedConfig(context, intent);
    }

    @Override
    public String getActionKey() {
        return mActionKey;
    }

    /** No Uri by default: an action whose setting has none watches it through registerObserver. */
    @Override
    public Uri getUriForSetting(String setting) {
        return null;
    }

    private static String getOnOffString(Context context, boolean state) {
        return context.getString(state ? R.string.on : R.string.off);
    }
}

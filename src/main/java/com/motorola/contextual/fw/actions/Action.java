package com.motorola.contextual.fw.actions;

import android.content.Context;

/**
 * A smart action, as ActionHelper.getAction hands it out.
 */
public abstract class Action implements Constants {

    /** Reverts the action as a rule's end does, and stops watching its settings. */
    public abstract void handleCoreDataCleared(Context context, String pubKey);
}

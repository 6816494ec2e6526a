package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.Intent;

/**
 * A smart action, as ActionHelper.getAction hands it out.
 */
public abstract class Action implements Constants {

    /**
     * Carries out a request of the rules engine and puts what its type answers with into answer.
     * config is null when the request has none. Returns false on failure.
     */
    abstract boolean handleRequest(Context context, int requestType, Intent config, Intent answer);

    /** Reverts the action as a rule's end does, and stops watching its settings. */
    public abstract void handleCoreDataCleared(Context context, String pubKey);
}

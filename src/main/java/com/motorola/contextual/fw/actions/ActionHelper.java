/*
 * Every lookup made by RequestReceiver and SettingsService is served from one static map from
 * publisher key to action, which is filled once at class load.
 */
package com.motorola.contextual.fw.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each action, so that the state an action saves at fire is there at revert.
 */
public final class ActionHelper implements Constants {

    /**
     * Filled only in the static block below. If FW_PUBLISHER_KEYS held a duplicate key, only the
     * later action would be kept.
     */
    private static final Map<String, Action> ACTIONS = new HashMap<String, Action>();

    static {
        // In the order of FW_PUBLISHER_KEYS
        ACTIONS.put(FW_PUBLISHER_KEYS[0], new CellularData());
        ACTIONS.put(FW_PUBLISHER_KEYS[1], new Brightness());
        ACTIONS.put(FW_PUBLISHER_KEYS[2], new Sync());
        ACTIONS.put(FW_PUBLISHER_KEYS[3], new ProcessorSpeed());
    }

    /** The action for a publisher key of FW_PUBLISHER_KEYS, null for any other key. */
    public static Action getAction(String pubKey) {
        return ACTIONS.get(pubKey);
    }
}

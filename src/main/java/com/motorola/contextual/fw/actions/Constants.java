package com.motorola.contextual.fw.actions;

/**
 * Contains all the constants used across Core Modules.
 */

public interface Constants {

    /**
     * PACKAGE is null when the class has no Package info. ACTION_KEY_PREFIX then becomes "null.".
     */
    String PACKAGE = (Constants.class.getPackage() != null) ? Constants.class.getPackage().getName(): null;

    /** FW Publisher keys */
    public String[] FW_PUBLISHER_KEYS = {
        "com.motorola.contextual.actions.CellularData",
        "com.motorola.contextual.actions.Brightness",
        "com.motorola.contextual.actions.Sync",
        "com.motorola.contextual.actions.ProcessorSpeed"
    };

    /** Action Key Prefix */
    String ACTION_KEY_PREFIX = PACKAGE + ".";
    String EXTRA_DEBUG_REQRESP = PACKAGE + ".debugReqResp";
}

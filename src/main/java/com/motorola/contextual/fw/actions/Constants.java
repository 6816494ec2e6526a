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

    /** The rules engine, which sends the requests and takes the answers */
    String RULES_ENGINE_PACKAGE = "com.motorola.contextual.smartrules";
    /** A request of the rules engine and an answer to it, and their extras */
    String ACTION_REQUEST = "com.motorola.smartactions.intent.action.REQUEST";
    String ACTION_RESPONSE = "com.motorola.smartactions.intent.action.RESPONSE";
    String EXTRA_ACTION_KEY = "com.motorola.intent.extra.ACTION_KEY";
    String EXTRA_RULE_KEY = "com.motorola.intent.extra.RULE_KEY";
    String EXTRA_REQUEST_TYPE = "com.motorola.smartactions.REQUEST_TYPE";
    String EXTRA_CONFIG = "com.motorola.smartactions.intent.extra.CONFIG";
    String EXTRA_STATUS = "com.motorola.intent.extra.STATUS";
    String EXTRA_STATE = "com.motorola.smartactions.intent.extra.STATE";
    String EXTRA_DESCRIPTION = "com.motorola.smartactions.intent.extra.DESCRIPTION";
    String EXTRA_ACTION_STRING = "com.motorola.smartactions.intent.extra.ACTION_STRING";
    String EXTRA_CONFIG_LIST = "com.motorola.smartactions.intent.extra.CONFIG_LIST";
    String EXTRA_DESCRIPTION_LIST = "com.motorola.smartactions.intent.extra.DESCRIPTION_LIST";
    String STATUS_SUCCESS = "success";
    String STATUS_FAILURE = "failure";
    /** Request types; a state change is the answer to a user's own change of a watched setting */
    int REQUEST_FIRE = 1;
    int REQUEST_REVERT = 2;
    int REQUEST_REFRESH = 3;
    int REQUEST_LIST = 4;
    int REQUEST_STATE_CHANGE = 5;
    /** The debug trail's direction of an answer */
    String DEBUG_OUT = "out";
    /** SettingsService: true starts watching the action's settings, false stops it */
    String EXTRA_REGISTER = PACKAGE + ".register";
}

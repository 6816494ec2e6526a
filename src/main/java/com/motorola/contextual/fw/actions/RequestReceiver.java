/*
 * Reads the action key, rule key, request type and config string from each broadcast and logs the
 * request to the debug trail. It then looks up the action and lets it fill a RESPONSE intent.
 * Every answer sent echoes the keys, the type and the request id. Its status is failure unless the
 * action reports success.
 */
package com.motorola.contextual.fw.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * Takes the rules engine's requests (fire, revert, refresh, list), hands each to its action and
 * answers with a RESPONSE broadcast. The request and the answer go to the debug trail.
 */
public class RequestReceiver extends BroadcastReceiver implements Constants {
    private static final String TAG = "FWQA" + RequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionKey = intent.getStringExtra(EXTRA_ACTION_KEY);
        String ruleKey = intent.getStringExtra(EXTRA_RULE_KEY);
        int requestType = intent.getIntExtra(EXTRA_REQUEST_TYPE, -1);
        String config = intent.getStringExtra(EXTRA_CONFIG);
        // Reuses the caller's request id when one is given, so the debug rows of the request and
        // the answer share one key. Otherwise a new id is made.
        String reqId = intent.hasExtra(EXTRA_DEBUG_REQRESP) ? intent.getStringExtra(EXTRA_DEBUG_REQRESP)
                : DebugQA.generateReqRespKey();
        Log.i(TAG, "Request " + requestType + " for " + actionKey + " of rule " + ruleKey);
        Utils.writeToDebugService(context, ruleKey, DebugQA.Direction.IN, RULES_ENGINE_PACKAGE, config, reqId,
                String.valueOf(requestType), actionKey);
        // Without an action key no answer is sent at all, although the request has already been
        // logged.
        if (actionKey == null) {
            Log.e(TAG, "No action key");
            return;
        }

        Intent answer = new Intent(ACTION_RESPONSE);
        answer.putExtra(EXTRA_ACTION_KEY, actionKey);
        answer.putExtra(EXTRA_RULE_KEY, ruleKey);
        answer.putExtra(EXTRA_REQUEST_TYPE, requestType);
        answer.putExtra(EXTRA_DEBUG_REQRESP, reqId);
        boolean status = false;
        Action action = ActionHelper.getAction(actionKey);
        if (action == null) {
            Log.e(TAG, "Unknown action key " + actionKey);
        } else {
            try {
                // A null config is passed on as null so that the action can reject fire and
                // refresh. An unparsable config leaves status false, and a failure answer is still
                // sent.
                status = action.handleRequest(context, requestType, (config == null) ? null : Intent.parseUri(config, 0),
                        answer);
            } catch (URISyntaxException e) {
                Log.e(TAG, "Bad config " + config);
            }
        }
        answer.putExtra(EXTRA_STATUS, status ? STATUS_SUCCESS : STATUS_FAILURE);
        Utils.sendResponse(context, answer);
    }
}

/*
 * Gathers static helpers for the actions package; sendResponse builds on writeToDebugService so
 * every reply broadcast to the rules engine also leaves a debug record, and getMethod with
 * invokeMethod wrap reflection so that failures come back as null rather than as exceptions.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * @desc Some static utility functions used in this package are defined here
 *
 */
public class Utils implements Constants {
	private static final String TAG = "FWQA" + Utils.class.getSimpleName();

	/**
	 * Packs one debug record into extras for DebugService, with requestType carried in the STATUS
	 * extra. A null from startService means the service could not be started, which is only
	 * logged.
	 */
	public static void writeToDebugService(Context ctx, String ruleKey, String direction, String destination,
			String msg, String msgType, String requestType, String actionKey) {

		Intent thisIntent = new Intent(ctx, DebugService.class);
		thisIntent.putExtra("com.motorola.intent.extra.TO_FROM", destination);
		thisIntent.putExtra("com.motorola.intent.extra.DBG_STRING", msg);
		thisIntent.putExtra("com.motorola.intent.extra.REQ_RESP", msgType);
		thisIntent.putExtra("com.motorola.intent.extra.ACTION_KEY", actionKey);
		thisIntent.putExtra("com.motorola.intent.extra.RULE_KEY", ruleKey);
		thisIntent.putExtra("com.motorola.intent.extra.DIRECTION", direction);
		thisIntent.putExtra("com.motorola.intent.extra.STATUS", requestType);

		if (ctx.startService(thisIntent) == null) {
			Log.e(TAG, " Start service failed for : " + DebugService.class.getSimpleName());
		}
	}

	/**
	 * Answers the rules engine with a RESPONSE broadcast, and writes the answer to the debug trail.
	 */
	public static void sendResponse(Context ctx, Intent answer) {
		// Limits delivery of the broadcast to the rules engine package.
		answer.setPackage(RULES_ENGINE_PACKAGE);
		ctx.sendBroadcast(answer);
		// The debug text is the state extra when present, else the config extra; a missing request
		// type is recorded as -1.
		String msg = answer.hasExtra(EXTRA_STATE) ? answer.getStringExtra(EXTRA_STATE) : answer.getStringExtra(EXTRA_CONFIG);
		writeToDebugService(ctx, answer.getStringExtra(EXTRA_RULE_KEY), DEBUG_OUT, RULES_ENGINE_PACKAGE, msg,
				answer.getStringExtra(EXTRA_DEBUG_REQRESP), String.valueOf(answer.getIntExtra(EXTRA_REQUEST_TYPE, -1)),
				answer.getStringExtra(EXTRA_ACTION_KEY));
	}

	/**
	 * Returning true consumes the search key so it cannot act on the dialog; every other key
	 * passes through.
	 */
	public static final DialogInterface.OnKeyListener sDisableSearchKey = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			return (keyCode == KeyEvent.KEYCODE_SEARCH);
		}
	};

	/**
	 * Class.getMethod finds only public methods, inherited ones included; null is returned when
	 * none matches, and invokeMethod accepts that null.
	 */
	public static Method getMethod(Object serviceObj, String methodName, Class[] params) {
		Class<?> serviceClazz = serviceObj.getClass();
		Method method = null;
		try {
			method = serviceClazz.getMethod(methodName, params);
		} catch (NoSuchMethodException nsme) {
			Log.e(TAG, methodName + " does not exist");
			method = null;
		}
		return method;
	}

	public static Object invokeMethod(Object object, Method method, Object[] params) {
		Object result = null;
		try {
			if (method != null) {
				// A null result is ambiguous: it comes from a null method, from any thrown
				// exception, or from a void or null-returning method.
				result = method.invoke(object, params);
			}
		} catch (Exception e) {
			result = null;
			Log.e(TAG, "invokeMethod error... " + e);
			e.printStackTrace();
		}
		return result;
	}
}

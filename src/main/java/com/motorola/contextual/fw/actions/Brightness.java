/*
 * Applies a screen brightness mode and level taken from intent extras, and keeps the prior system
 * values so they can be reported back as the default configuration. setState writes the settings
 * through setBrightnessMode and setBrightness, which also persist what they wrote.
 * handleSettingChange compares observed system settings against those persisted values to tell
 * outside changes from this action's own writes. Configurations are exchanged as intent URI
 * strings built by getConfig. Mode 2 (smart) is stored as automatic and additionally switches a
 * power-save curve on through reflection.
 */
package com.motorola.contextual.fw.actions;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.IDisplayManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.motorola.contextual.fw.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
* Brightness smart action implementation
*/

public final class Brightness extends StatefulAction implements Constants {
	private static final String TAG = "FWQA" + Brightness.class.getSimpleName();

	/**
	 * Settings read just before the last non-restore apply; mode stays -1 until a read succeeds,
	 * and getDefaultSetting reports these values.
	 */
	private int mOldMode = -1;
	private int mOldBrightness;
	/**
	 * State last applied or observed, rendered by getSettingString; mBrightness 0 means no level
	 * was supplied.
	 */
	private int mMode = -1;
	private int mBrightness;


	@Override
	public boolean setState(Context context, Intent intent) {

		boolean state = true;
		// The restore path applies the requested values without comparing them to the current
		// settings.
		boolean restore = intent.getBooleanExtra("com.motorola.intent.action.RESTORE_DEFAULT", false);

		mMode = intent.getIntExtra("mode", -1);
		mBrightness = intent.getIntExtra("brightness", 0);
		Log.i(TAG, "Mode & Brightness values are " + mMode + "," + mBrightness);
		if (restore)
		{
			setBrightnessMode(context, mMode);
			// On restore a level is written only for manual mode with a non-zero level, since 0 is
			// the extra's default when none was sent.
			if(mMode == Mode.MANUAL && mBrightness != 0)
				state = setBrightness(context, mBrightness, true, mMode);
		}
		else
		{
			try {
				// The brightness is read first, so if it is missing the mode is not read either
				// and both fields keep their earlier contents.
				mOldBrightness = android.provider.Settings.System.getInt(context.getContentResolver(), "screen_brightness");
				mOldMode = android.provider.Settings.System.getInt(context.getContentResolver(), "screen_brightness_mode");
				Log.i(TAG, "Old Mode & Brightness values are " + mOldMode + "," + mOldBrightness);
			} catch (Settings.SettingNotFoundException e) {
				Log.w(TAG, "SettingNotFound Exception");
			}

			// Settings are written only when the mode differs, or when the same non-automatic mode
			// has a different level. Example: old manual/100 with requested manual/100 writes
			// nothing and returns true.
			if( mOldMode != mMode) {
				setBrightnessMode(context, mMode);
				if( mBrightness != 0)
					state = setBrightness(context, mBrightness, true, mMode);
			} else if( (mOldMode != Mode.AUTOMATIC) && (mOldBrightness != mBrightness) )	{
				setBrightnessMode(context, mMode);
				if( mBrightness != 0)
					state = setBrightness(context, mBrightness, true, mMode);
			}
		}

		return state;
	}

	@Override
	public String getState(Context context) {
		return getSettingString(context);
	}

	@Override
	public String getSettingString(Context context) {
		return convertBrightnessSettingToString(context, mMode, mBrightness);
	}

	@Override
	public String getDefaultSetting(Context context) {
		// Rebuilds a configuration from the values captured before the last apply, so it describes
		// the prior state.
		return getConfig(mOldMode, mOldBrightness);
	}

	@Override
	String getDefaultSetting(Context context, Intent intent){
		return getUpdatedConfig(context, intent);
	}

	@Override
	public void registerForSettingChanges(Context context) {
		Log.i(TAG, "registerForSettingChanges ");
		StatefulActionHelper.registerForSettingChanges(context, "com.motorola.contextual.actions.Brightness");
	}

	@Override
	public void deregisterFromSettingChanges(Context context) {
		Log.i(TAG, "deregisterFromSettingChanges ");
		StatefulActionHelper.deregisterFromSettingChanges(context, "com.motorola.contextual.actions.Brightness");
	}

	@Override
	public String getActionString(Context context) {
		return context.getString(R.string.brightness);
	}

	@Override
	public Status handleSettingChange(Context context, Object observedSetting) {

		String key;
		int value;
		Status settingStatus = Status.FAILURE;

		// Any non-String observed object falls through and returns FAILURE.
		if ( observedSetting instanceof String ) {
			key = (String) observedSetting;
			Log.i(TAG, "handleSettingChange observed " + key );

			try {
				// SUCCESS is set as soon as the read works; the branches below may lower it to
				// NO_CHANGE, and any other key returns SUCCESS without touching state.
				value = android.provider.Settings.System.getInt(context.getContentResolver(), key);
				settingStatus = Status.SUCCESS;

				if( key.equals("screen_brightness_mode")) {
					int lastMode = Persistence.retrieveIntValue(context, "brightness_mode_current_state");
					int presetMode = Persistence.retrieveIntFromUpgradeable(context, "com.motorola.contextual.brightnessMode", "brightness_mode_current_state");
					Log.i(TAG, "oldMode:" + lastMode + ", modeFromUi:" + presetMode + ", value:" + value);
					// A mode change is taken as a user override only if it differs from both the
					// last mode this action wrote and the mode preset from the UI. MANUAL is recorded
					// with the current level, any other value as AUTOMATIC.
					if((lastMode != value) && (presetMode != value))
					{
						if( value == Mode.MANUAL ) {
							mMode = Mode.MANUAL;
							// If this read throws, mMode is already MANUAL when the catch below
							// returns FAILURE.
							mBrightness = getCurrentBrightness(context);
						} else
							mMode = Mode.AUTOMATIC;
					} else {
						Log.i(TAG, "Brightness mode change to be ignored");
						settingStatus = Status.NO_CHANGE;
					}
				} else if(key.equals("screen_brightness")) {
					// A level equal to the one setBrightness last persisted is treated as this
					// action's own write and ignored.
					int old = Persistence.retrieveIntValue(context, "brightness_value_current_state");
					if(old == value) {
						Log.i(TAG, "Brightness value change to be ignored");
						settingStatus = Status.NO_CHANGE;
					} else {
						mBrightness = value;
					}
				}
			} catch (Settings.SettingNotFoundException e) {
				Log.w(TAG, "Setting Not Found");
				settingStatus = Status.FAILURE;
			}
		}

		return settingStatus;
	}

	@Override
	public String[] getSettingToObserve() {
		return new String[] { "screen_brightness", "screen_brightness_mode" };
	}

	@Override
	public String getActionKey() {
		return "com.motorola.contextual.actions.Brightness";
	}

	@Override
	public Uri getUriForSetting(String setting) {
		return android.provider.Settings.System.getUriFor(setting);
	}


	@Override
	public String getDescription(Context context, Intent intent) {

		String description ;
		int mode = intent.getIntExtra("mode", -1);
		int value = intent.getIntExtra("brightness",0);

        if(mode == Mode.SMART) {
			description = context.getString(R.string.smart_adjust);
		} else if(mode == Mode.AUTOMATIC) {
			description = context.getString(R.string.auto_adjust);
		} else {
			// The level is offset by 20 before threshold mapping. Example: brightness 137 becomes
			// 117, 117/235*100 is about 49.8, which gives medium.
			value -= 20;
			description = convertBrightnessToThresholdString(context, value);

		}
		Log.i(TAG, "getDescription : " + description);
		return description;
	}

	@Override
	public List<String> getConfigList(Context context) {
		return new ArrayList<String>();
	}

	@Override
	public List<String> getDescriptionList(Context context) {
		return new ArrayList<String>();
	}

	@Override
	public String getUpdatedConfig(Context context, Intent intent) {
		int configMode = intent.getIntExtra("mode", -1);
		// Smart mode falls back to automatic unless the power manager has the reflected query and
		// it returns true, so a missing method or a null result both yield mode 1.
		if(configMode == Mode.SMART) {
			boolean curveEnabled = false;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			Method m = Utils.getMethod(pm, "isDisplayBrightnessPowerSaveSupported", null);
			if (m != null) {
				Object result = Utils.invokeMethod(pm, m, null);
				if (result != null) {
					curveEnabled = (Boolean) result;
				}
			}
			if(!curveEnabled) {
				configMode = Mode.AUTOMATIC;
			}
		}
		int configBrightness = intent.getIntExtra("brightness", 0);
		return(getConfig(configMode, configBrightness));
	}

	/**
	 * Returns an intent URI carrying version 1.0 plus the brightness and mode extras; setState
	 * reads the same extras back.
	 */
	protected final String getConfig(int mode, int brightness)
	{
		/* Create the action-configuration and return it */
		Intent intentExtra = new Intent();
		intentExtra.putExtra("com.motorola.smartactions.intent.extra.CONFIG_VERSION", 1.0);
		intentExtra.putExtra("brightness", brightness);
		intentExtra.putExtra("mode", mode);

		Log.i(TAG, "getConfig : " + intentExtra.toUri(0));

		return intentExtra.toUri(0);
	}

	private interface Mode {
		int MANUAL = 0;
		int	AUTOMATIC = 1;
		int SMART = 2;
	}

	public static void setBrightnessMode(Context context, int brightnessMode) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The method is looked up by reflection and m is null when the power manager lacks it.
		Method m = Utils.getMethod(pm, "setDisplayBrightnessPowerSaveEnabled", new Class[] { boolean.class });

		// In smart mode the preference is set to true only when the reflected method exists, and
		// brightness_mode_current_state is not updated.
		if (brightnessMode == Mode.SMART) {
			// On top of smart mode, auto mode is set as well
			try {
			android.provider.Settings.System.putInt(context.getContentResolver(),
					"screen_brightness_mode", Mode.AUTOMATIC );
			} catch(Exception e) {
				Log.e(TAG, "setBrightnessMode error... " + e);
			}

			if ( m!= null){
				Utils.invokeMethod(pm, m, new Object[] { true });
				setBrightnessModePreference(context, true);
			}
		}	else if (brightnessMode >= 0) {
			if ( m!= null)
				Utils.invokeMethod(pm, m, new Object[] { false });
			setBrightnessModePreference(context, false);
			try {
			android.provider.Settings.System.putInt(context.getContentResolver(),
					"screen_brightness_mode", brightnessMode);
			// The mode is persisted only after putInt succeeds, because a throw skips the commit.
			Persistence.commitValue(context, "brightness_mode_current_state", brightnessMode);
			} catch(Exception e) {
				Log.e(TAG, "setBrightnessMode error... " + e);
			}
		}
	}

	private static void setBrightnessModePreference(Context context, boolean enabled) {
		Persistence.commitSharedValue(context, "com.motorola.contextual.actions.brightness", "brightness_smart_mode",
				enabled);
	}

	public static boolean setBrightness(Context context, int brightness,
			boolean writeSetting, int mode) {
		boolean state = true;

		if (writeSetting) {
			android.provider.Settings.System.putInt(context.getContentResolver(),
					"screen_brightness", brightness);
			Persistence.commitValue(context, "brightness_value_current_state", brightness);
		}
		// In automatic mode the stored value is kept but not pushed to the backlight. A missing
		// display service still returns true; only a RemoteException returns false.
		if (mode != Mode.AUTOMATIC) {
			try {
				IDisplayManager display = IDisplayManager.Stub.asInterface(ServiceManager
						.getService(Context.DISPLAY_SERVICE));
				if (display != null) {
					// The 0–255 level is scaled to a 0–1 float. Example: 128 becomes about 0.502.
					display.setBrightness(Display.DEFAULT_DISPLAY, brightness / 255f);
				}
			} catch (RemoteException e) {
				Log.w(TAG, "Got RemoteException when setting Brightness");
				state = false;
			}
		}
		return state;
	}

	public static int getCurrentBrightness(Context context) throws Settings.SettingNotFoundException {
		return android.provider.Settings.System.getInt(context.getContentResolver(),
				"screen_brightness");
	}

	private static String convertBrightnessSettingToString(Context context, int mode, int value) {
		String res;
		if (mode == Mode.AUTOMATIC) {
			res = context.getString(R.string.auto_adjust);
		} else {
			res = convertBrightnessToPercentage(value);
		}

		return res;
	}

	public static String convertBrightnessToPercentage(int brightness) {
		// The percentage divides by 235 and truncates. Example: 117 gives 49.78, shown as "49%".
		float percent = brightness/235.0f * 100f;
		return Integer.toString((int)percent) + "%";
	}

	public String convertBrightnessToThresholdString(Context context, int value) {
		float percent = value/235.0f * 100f;
		String res;

		// Only an exact 0 maps to min; any negative result, such as a stored level of 10 reduced
		// by 20 in getDescription, is at most 30 and maps to low.
		if	(percent == 0){
			res = context.getString(R.string.min);
		} else if (percent <= 30){
			res = context.getString(R.string.low);
		} else if (percent <= 70){
			res = context.getString(R.string.medium);
		} else if (percent <= 99){
			res = context.getString(R.string.high);
		} else {
			res = context.getString(R.string.max);
		}

		return res;
	}

}

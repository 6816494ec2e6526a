/*
 * Turns background data sync on or off by driving the platform network policy's
 * restrict-background flag, where sync on means background data is not restricted. setState reads
 * the current flag, and when sync was switched off less than 15 minutes ago it defers a new
 * switch-off with an RTC wakeup alarm and a persisted pending marker; the alarm comes back through
 * TimerReceiver into handleTimer. The flag itself is changed in HelperService, off the caller's
 * thread, which also records when background data was last restricted. SyncPolicyListener relays
 * restrict-background changes to a settings observer, and handleSettingChange then drops any
 * deferred request if the flag moved outside this class.
 */
package com.motorola.contextual.fw.actions;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.INetworkPolicyListener;
import android.net.INetworkPolicyManager;
import android.net.NetworkPolicyManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.SubscriptionPlan;
import android.util.Log;

import com.motorola.contextual.fw.R;

/**
 * @desc Action to enable and disable Sync
 *
 */
public final class Sync extends BinarySetting implements Constants {

	private static final String TAG = "FWQA" + Sync.class.getSimpleName();

			/**
			 * Shared by setSyncTimerAlarm and removePendingAction; both build a PendingIntent from
			 * it with request code 0, so the cancel matches the alarm that was set, because extras
			 * are not part of PendingIntent matching.
			 */
			private Intent mDataAlarmIntent = new Intent("com.motorola.contextual.actions.Sync.Timer");

	Sync() {
		mActionKey = "com.motorola.contextual.actions.Sync";
	}


	@Override
	public boolean setState(Context context, Intent moreParams) {
		boolean status = false;
		// Clears any deferred request first, so a new call supersedes an earlier timer.
		removePendingAction(context);
		mState = moreParams.getBooleanExtra("state", true);
		boolean restoreDefault = moreParams.getBooleanExtra("com.motorola.intent.action.RESTORE_DEFAULT", false);
		int reqType = moreParams.getIntExtra("com.motorola.smartactions.REQUEST_TYPE", -1);
		Log.i(TAG, "Sync state to be set to "+mState);
		INetworkPolicyManager networkMgr;

		try {
			networkMgr = INetworkPolicyManager.Stub.asInterface(
					ServiceManager.getService(Context.NETWORK_POLICY_SERVICE));

			if (networkMgr != null) {
				// Sync is on exactly when background data is not restricted, so the policy flag is
				// inverted.
				mOldState = !networkMgr.getRestrictBackground();
				Log.i(TAG, "Old state is "+mOldState);

				if (mOldState != mState) {
					// Only switching sync off is throttled, and a restore-default request skips
					// the throttle. Example: data last restricted 600000 ms ago gives a deadline
					// of 900000 - 600000 = 300000 ms, so the switch-off is retried in five
					// minutes. If the stored time is not earlier than now, nothing is deferred.
					if (!mState && !restoreDefault) {
						long deadline = 900000L;
						long lastDataOffTime = Persistence.retrieveLongValue(context, "sd_last_data_off_time");
						long currentTime = System.currentTimeMillis();
						if ((currentTime > lastDataOffTime)) {
							if ((currentTime - lastDataOffTime) < 900000L) {
								// The marker's presence is what handleTimer and
								// removePendingAction test for; its stored value is not read back.
								Persistence.commitValue(context, "sd_pending_action", "false");
								deadline -= (currentTime - lastDataOffTime);
								setSyncTimerAlarm(context, deadline, reqType);
								// Returns true without saving current_sync_state, because the flag
								// has not changed yet.
								return true;
							}
						}
					}
					// Restrict-background is the inverse of the wanted sync state; the change is
					// handed to HelperService, so the flag may not be set yet when this returns.
					setBackgroundState(context, !mState);
				}
				status = true;
				// Saved even when no change was needed, so handleSettingChange can tell a later
				// change made elsewhere from one requested here.
				Persistence.commitValue(context, "current_sync_state", mState);
			}

		} catch (RemoteException e) {
			Log.w(TAG, "setState RemoteException");
		}
		// False when the policy service is unavailable or the remote call fails.
		return status;
	}

	private void setSyncTimerAlarm(Context context, long deadline, int reqType) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mDataAlarmIntent.putExtra("com.motorola.intent.extra.ACTION_KEY", "com.motorola.contextual.actions.Sync");
		mDataAlarmIntent.putExtra("com.motorola.smartactions.REQUEST_TYPE", reqType);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, mDataAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at wall-clock time and wakes the device; FLAG_UPDATE_CURRENT replaces
		// the extras of an alarm intent that is already pending.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + deadline, sender);
		Log.i(TAG, "Data to be turned off in - "+deadline+ " milliseconds");
	}

	private void setBackgroundState(Context context, boolean state) {
		Intent intent = new Intent(context, HelperService.class);
		intent.putExtra("state", state);
		context.startService(intent);
	}

	@Override
	public String getActionString(Context context) {
		return context.getString(R.string.sync);
	}

	@Override
	public StatefulAction.Status handleSettingChange(Context context, Object obj) {
		StatefulAction.Status status = StatefulAction.Status.NO_CHANGE;
		boolean oldState = Persistence.retrieveBooleanValue(context, "current_sync_state");
		INetworkPolicyManager networkMgr;

		try {
			networkMgr = INetworkPolicyManager.Stub.asInterface(
					ServiceManager.getService(Context.NETWORK_POLICY_SERVICE));

			if (networkMgr != null) {
				mState = !networkMgr.getRestrictBackground();
				// A live flag differing from the value setState last saved means the change came
				// from outside, so any deferred switch-off is dropped.
				if (oldState != mState) {
					removePendingAction(context);
					status = StatefulAction.Status.SUCCESS;
				} else
					status = StatefulAction.Status.NO_CHANGE;
			}
		} catch (RemoteException e) {
			Log.w(TAG, "handleSettingchange RemoteException");
		}
		return status;
	}

	private void removePendingAction(Context context) {
		Log.i(TAG, "removePendingAction");
		// removeValue hands back the previous value; null means no alarm is outstanding, so the
		// alarm is cancelled only when a marker existed.
		String pendingAction = Persistence.removeValue(context, "sd_pending_action");
		if (pendingAction != null) {
			AlarmManager am = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, mDataAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender);
		}
	}

	/**
	 * Without a pending marker the alarm is stale and ignored. Otherwise the request is replayed
	 * as a switch-off through setState, which clears the marker and alarm first and may defer
	 * again if the 15-minute window has still not passed.
	 */
	public boolean handleTimer(Context context, Intent moreParams) {
		boolean handled = false;
		String stateToSet = Persistence.retrieveValue(context, "sd_pending_action");
		if (stateToSet != null) {
			mState = false;
			moreParams.putExtra("state", mState);
			setState(context, moreParams);
			handled = true;
		}
		return handled;
	}

	@Override
	public String[] getSettingToObserve() {
		return new String[] {"com.motorola.contextual.actions.Sync"};
	}

	@Override
	public void registerForSettingChanges(Context context) {
		StatefulActionHelper.registerForSettingChanges(context, "com.motorola.contextual.actions.Sync");
	}

	@Override
	public void deregisterFromSettingChanges(Context context) {
		StatefulActionHelper.deregisterFromSettingChanges(context, "com.motorola.contextual.actions.Sync");
	}

	@Override
	public SettingsService.Handle registerObserver(Context context, SettingsService.ObserverHandle obsHdl) {
		NetworkPolicyManager mgr = NetworkPolicyManager.from(context);
		SyncPolicyListener syncObserver = new SyncPolicyListener(obsHdl);
		mgr.registerListener(syncObserver);
		return syncObserver;
	}

	@Override
	public void deregisterObserver(Context context, SettingsService.Handle cookie) {
		Log.i(TAG, "deregisterObserver " + cookie);
		if (cookie instanceof SyncPolicyListener) {
			NetworkPolicyManager mgr = NetworkPolicyManager.from(context);
			SyncPolicyListener syncObserver = (SyncPolicyListener) cookie;
			mgr.unregisterListener(syncObserver);
			syncObserver.resetObserver(context);
		}
	}

	/**
	 * Policy callbacks arrive on a binder thread; they are posted to mHandler so the observer is
	 * notified on the thread that created the listener, which must have a Looper.
	 */
	public static class SyncPolicyListener extends INetworkPolicyListener.Stub implements SettingsService.Handle {
		private SettingsService.ObserverHandle mObserver;
		private Handler mHandler;

		SyncPolicyListener(SettingsService.ObserverHandle observer) {
			mObserver = observer;
			mHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					boolean retVal = true;
					switch (msg.what) {
					case 1:
						onChange();
						break;
					default:
						retVal = false;
						break;
					}
					return retVal;
				}
			});
		}

		/**
		 * Cleared on deregistration so messages already queued deliver nothing; these methods are
		 * synchronized because callbacks and deregistration run on different threads.
		 */
		synchronized void resetObserver(Context context) {
			mObserver = null;
		}

		synchronized void onChange() {
			if (mObserver != null) {
				mObserver.onChange(true);
			}
		}
		synchronized void postMessage() {
			if (mObserver != null) {
				mHandler.obtainMessage(1, 0, 0).sendToTarget();
			}
		}

		@Override
		public void onRestrictBackgroundChanged(boolean restrictBackground) {
			Log.i(TAG, "onRestrictBackgroundChanged " + restrictBackground);
			postMessage();
		}

		/**
		 * The remaining policy events do not concern sync and are ignored.
		 */
		@Override
		public void onUidRulesChanged(int uid, int uidRules) { }

		@Override
		public void onMeteredIfacesChanged(String[] meteredIfaces) { }

		@Override
		public void onUidPoliciesChanged(int uid, int uidPolicies) { }

		@Override
		public void onSubscriptionOverride(int subId, int overrideMask, int overrideValue, int[] networkTypes) { }

		@Override
		public void onSubscriptionPlansChanged(int subId, SubscriptionPlan[] plans) { }

		@Override
		public void onBlockedReasonChanged(int uid, int oldBlockedReason, int newBlockedReason) { }
	}

	/**
	 * Applies setRestrictBackground on the IntentService worker thread, one request at a time in
	 * arrival order.
	 */
	public static class HelperService extends IntentService {

		public HelperService() {
			super(HelperService.class.getSimpleName());
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// A missing state extra defaults to false, which lifts the restriction.
			boolean state = intent.getBooleanExtra("state", false);
			INetworkPolicyManager dataMgr = INetworkPolicyManager.Stub.asInterface(
					ServiceManager.getService(Context.NETWORK_POLICY_SERVICE));

			if (dataMgr != null) {
				try {
					Log.i(TAG, "setRestrictBackground to " + state);
					dataMgr.setRestrictBackground(state);
					// Only restricting records a time, which setState uses to start the 15-minute
					// window before sync may be switched off again.
					if (state) {
						Persistence.commitValue(getApplicationContext(), "sd_last_data_off_time", System.currentTimeMillis());
					}
				} catch (RemoteException e) {
					Log.w(TAG, "onHandleIntent RemoteException");
				}
			}
		}
	}
}

/*
 * Robolectric tests that drive the four actions directly, through setState, getDescription,
 * getUpdatedConfig and handleCoreDataCleared, instead of through request broadcasts. Background
 * restriction is read from the Host stub's networkPolicy, and mobile data from
 * ConnectivityManager. Steps are followed by host.run() before their assertions. Delayed steps are
 * completed by firing the next scheduled alarm through the alarm shadow.
 */
package com.motorola.contextual.fw.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.motorola.contextual.stubs.Host;
import com.motorola.contextual.stubs.NetworkPolicyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest implements Constants {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final NetworkPolicyService policy = host.networkPolicy;
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * The shadow exposes scheduled alarms, so a test can fire them without waiting.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));


    /**
     * The index follows FW_PUBLISHER_KEYS: 0 is cellular data, 1 brightness, 2 sync and 3
     * processor speed, matching the order in which ActionHelper fills its map.
     */
    private static StatefulAction action(int index) {
        return (StatefulAction) ActionHelper.getAction(FW_PUBLISHER_KEYS[index]);
    }

    private void fireAlarm() throws Exception {
        // Fires whichever alarm is scheduled next, then calls host.run() as the other steps do.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.run();
    }

    @Test
    public void delayedMobileDataWaitsForItsAlarmAndANewRequestCancelsIt() throws Exception {
        StatefulAction data = action(0);
        // A delay of 5 defers the change, so mobile data stays off until the alarm fires.
        data.setState(app, new Intent().putExtra("state", true).putExtra("delay", 5));
        host.run();
        assertFalse(connectivity.getMobileDataEnabled());
        fireAlarm();
        assertTrue(connectivity.getMobileDataEnabled());

        data.setState(app, new Intent().putExtra("state", false).putExtra("delay", 5));
        // A zero-delay request right after a delayed one must leave no alarm pending and take
        // effect at once.
        data.setState(app, new Intent().putExtra("state", true).putExtra("delay", 0));
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(connectivity.getMobileDataEnabled());
    }

    @Test
    public void syncOffSoonAfterRestrictingWaitsForItsAlarmButRevertDoesNot() throws Exception {
        StatefulAction sync = action(2);
        // The first sync-off restricts background data at once. The later one, made right after
        // sync was turned back on, only schedules an alarm.
        sync.setState(app, new Intent().putExtra("state", false));
        host.run();
        assertTrue(policy.getRestrictBackground());
        sync.setState(app, new Intent().putExtra("state", true));
        host.run();
        assertFalse(policy.getRestrictBackground());

        sync.setState(app, new Intent().putExtra("state", false));
        host.run();
        assertFalse(policy.getRestrictBackground());
        assertNotNull(alarms.peekNextScheduledAlarm());
        // 15 minutes pass
        long offTime = Persistence.retrieveLongValue(app, "sd_last_data_off_time");
        // Moving the saved off time back by 15 minutes, 900000 ms, lets the fired alarm apply the
        // restriction without the test sleeping.
        Persistence.commitValue(app, "sd_last_data_off_time", offTime - Duration.ofMinutes(15).toMillis());
        fireAlarm();
        assertTrue(policy.getRestrictBackground());

        // Sync back on within 15 minutes of the restriction; its revert turns it off at once
        sync.setState(app, new Intent().putExtra("state", true));
        host.run();
        // handleCoreDataCleared reverts with a null config, which is the path a data clear takes.
        sync.handleCoreDataCleared(app, FW_PUBLISHER_KEYS[2]);
        host.run();
        assertTrue(policy.getRestrictBackground());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dataClearServiceTellsPowerSettingsAndRevertsTheFourActionsOnDataClear() throws Exception {
        // Manual mode at level 200 is the state the brightness revert must bring back.
        Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 0);
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 200);
        action(0).setState(app, new Intent().putExtra("state", true));
        action(1).setState(app, new Intent().putExtra("mode", 0).putExtra("brightness", 100));
        action(2).setState(app, new Intent().putExtra("state", false));
        action(3).setState(app, new Intent().putExtra("mode", 1));
        host.run();
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));

        // Started without the DATA_CLEAR action, the service's last broadcast is the power-setting
        // one with both support flags false, and mobile data stays on.
        app.startService(new Intent(app, SmartActionsDataClearService.class));
        host.run();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent powerSetting = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.motorola.contextual.powersetting", powerSetting.getAction());
        assertFalse(powerSetting.getBooleanExtra("display_curve_supported", true));
        assertFalse(powerSetting.getBooleanExtra("cpu_powersave_supported", true));
        assertTrue(connectivity.getMobileDataEnabled());

        // Started with the DATA_CLEAR action, every fired action is reverted: mobile data goes
        // off, brightness returns to 200, background data is no longer restricted and processor
        // speed reads Performance.
        app.startService(new Intent("com.motorola.contextual.smartrules.DATA_CLEAR").setClass(app, SmartActionsDataClearService.class));
        host.run();
        assertFalse(connectivity.getMobileDataEnabled());
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
        assertFalse(policy.getRestrictBackground());
        assertEquals("Performance", action(3).getState(app));
    }

    @Test
    public void brightnessDescriptionsFollowTheThresholdsAndSmartFallsBackToAutomatic() throws Exception {
        StatefulAction brightness = action(1);
        // Each row pairs a manual level with its expected description. row[0] is also the
        // assertion message, so a failing row names its level.
        String[][] expected = { {"20", "Min"}, {"19", "Low"}, {"90", "Low"}, {"91", "Medium"}, {"184", "Medium"},
                {"252", "High"}, {"254", "Max"} };
        for (String[] row : expected) {
            Intent config = new Intent().putExtra("mode", 0).putExtra("brightness", Integer.parseInt(row[0]));
            assertEquals(row[0], row[1], brightness.getDescription(app, config));
        }
        assertEquals("Auto adjust", brightness.getDescription(app, new Intent().putExtra("mode", 1)));
        assertEquals("Smart adjust", brightness.getDescription(app, new Intent().putExtra("mode", 2)));

        // getUpdatedConfig returns mode 2 as mode 1, even though mode 2's own description is Smart
        // adjust.
        Intent updated = Intent.parseUri(brightness.getUpdatedConfig(app, new Intent().putExtra("mode", 2)), 0);
        assertEquals(1, updated.getIntExtra("mode", -1));
    }

    @Test
    public void searchKeyIsSwallowedAndOtherKeysPassOn() {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH);
        // onKey returns true to consume the search key. The key code argument decides, not the
        // event, as the BACK call made with a search event shows.
        assertTrue(Utils.sDisableSearchKey.onKey(null, KeyEvent.KEYCODE_SEARCH, event));
        assertFalse(Utils.sDisableSearchKey.onKey(null, KeyEvent.KEYCODE_BACK, event));
    }
}

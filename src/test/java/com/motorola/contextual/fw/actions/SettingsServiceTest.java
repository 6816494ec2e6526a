/*
 * Tests that the settings actions answer the rules engine with a state change when the user
 * changes a setting a rule has set, and stay silent about the app's own writes. Each test fires
 * actions through the RulesEngine stub, then changes the setting directly through Settings or the
 * Host's network policy service. It checks the REQUEST_STATE_CHANGE answers with
 * assertStateChanges. That helper keeps its count in mStateChanges, so each call checks only the
 * answers that came since the previous call, and the calls in a test must follow the order of the
 * changes.
 */
package com.motorola.contextual.fw.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.motorola.contextual.stubs.Host;
import com.motorola.contextual.stubs.RulesEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest implements Constants {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Made with each test instance, so its network policy service is installed before any action
     * first asks for it.
     */
    private final Host host = new Host();
    private final RulesEngine engine = new RulesEngine(host);

    /**
     * The config travels as an intent URI string. The answer to the fire itself is dropped,
     * because these tests check only the later state changes.
     */
    private void fire(int action, Intent config) throws Exception {
        engine.request(FW_PUBLISHER_KEYS[action], REQUEST_FIRE, "rule", config.toUri(0));
    }

    /**
     * Number of state-change answers already checked. JUnit makes a new instance for each test, so
     * it starts at 0 in every test.
     */
    private int mStateChanges;

    /** Asserts the state changes answered since the last call. */
    private void assertStateChanges(int action, String... states) throws Exception {
        // Delivers the queued broadcasts and observer callbacks, so that setting changes made
        // since the last call reach the app before the answers are read.
        host.run();
        List<Intent> answers = new ArrayList<Intent>();
        for (Intent answer : engine.answers()) {
            // Fire and revert answers are skipped. A missing request type reads as -1, which never
            // matches.
            if (answer.getIntExtra(EXTRA_REQUEST_TYPE, -1) == REQUEST_STATE_CHANGE) {
                answers.add(answer);
            }
        }
        // For example, with 1 answer checked earlier and 2 found now, exactly one new state is
        // expected.
        assertEquals(states.length, answers.size() - mStateChanges);
        for (String state : states) {
            Intent answer = answers.get(mStateChanges++);
            assertEquals(FW_PUBLISHER_KEYS[action], answer.getStringExtra(EXTRA_ACTION_KEY));
            assertEquals(STATUS_SUCCESS, answer.getStringExtra(EXTRA_STATUS));
            assertEquals(state, answer.getStringExtra(EXTRA_STATE));
        }
    }

    @Test
    public void aUserChangeOfBrightnessOrItsModeIsAnsweredButTheAppsOwnWritesAreNot() throws Exception {
        // The mode starts at manual (0), so the writes below are changes from a known value.
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        fire(1, new Intent().putExtra("mode", 0).putExtra("brightness", 100));
        fire(1, new Intent().putExtra("mode", 0).putExtra("brightness", 150));
        // Both fires write brightness and mode themselves, and none of those writes may bring a
        // state change.
        assertStateChanges(1);

        Settings.System.putInt(resolver, "screen_brightness", 50);
        assertStateChanges(1, "21%");
        Settings.System.putInt(resolver, "screen_brightness_mode", 1);
        assertStateChanges(1, "Auto adjust");
        // The user goes back to a manual level after a rule set automatic
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        // A rule sets the mode to automatic. The app's own write of 1 must not be answered, but
        // the user's return to 0 right after must be.
        fire(1, new Intent().putExtra("mode", 1));
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        // Back in manual mode the answer reports the brightness level, still the 50 written
        // earlier.
        assertStateChanges(1, "21%");
    }

    @Test
    public void aUserChangeOfMobileDataIsAnsweredAndCancelsADelayedRequest() throws Exception {
        fire(0, new Intent().putExtra("state", true));
        // The device writes the setting that the app turned on
        Settings.Global.putInt(resolver, "mobile_data", 1);
        // This delayed request to turn data off is pending as an alarm. The user's change below
        // must cancel it.
        fire(0, new Intent().putExtra("state", false).putExtra("delay", 5));
        assertStateChanges(0);

        Settings.Global.putInt(resolver, "mobile_data", 0);
        assertStateChanges(0, "Off");
        // No alarm is left, so the user's change dropped the delayed request.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void aRestrictBackgroundChangeIsAnsweredButTheAppsOwnIsNot() throws Exception {
        fire(2, new Intent().putExtra("state", true));
        fire(2, new Intent().putExtra("state", false));
        assertStateChanges(2);

        // The stub tells listeners only about real changes, so this answer shows that the last
        // fire left restrict-background true.
        host.networkPolicy.setRestrictBackground(false);
        assertStateChanges(2, "On");
    }

    @Test
    public void revertStopsTheWatch() throws Exception {
        fire(1, new Intent().putExtra("mode", 0).putExtra("brightness", 100));
        fire(2, new Intent().putExtra("state", false));
        engine.request(FW_PUBLISHER_KEYS[1], REQUEST_REVERT, "rule", null);
        engine.request(FW_PUBLISHER_KEYS[2], REQUEST_REVERT, "rule", null);

        Settings.System.putInt(resolver, "screen_brightness", 50);
        host.networkPolicy.setRestrictBackground(true);
        // No states are given, and the count covers every action key, so this checks that neither
        // watched action answered after its revert.
        assertStateChanges(1);
    }
}

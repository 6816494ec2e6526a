/*
 * Robolectric tests that send each request type through the RulesEngine stub with the rule key
 * "rule". They check the RESPONSE answer it returns and the device settings the action changed.
 * Fire and revert are covered for brightness, the two on/off actions and processor speed, and
 * refresh and list are checked by their answer extras. The debug trail rows and an unknown action
 * key are tested as well.
 */
package com.motorola.contextual.fw.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.motorola.contextual.stubs.DebugProvider;
import com.motorola.contextual.stubs.Host;
import com.motorola.contextual.stubs.RulesEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RequestReceiverTest implements Constants {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Host host = new Host();
    private final RulesEngine engine = new RulesEngine(host);

    /**
     * action is an index into FW_PUBLISHER_KEYS, not an intent action.
     */
    private Intent request(int action, int requestType, String config) throws Exception {
        return engine.request(FW_PUBLISHER_KEYS[action], requestType, "rule", config);
    }

    /**
     * Status and state are compared as strings, so passing null for state would assert that the
     * extra is absent.
     */
    private static void assertAnswer(Intent answer, String status, String state) {
        assertEquals(status, answer.getStringExtra(EXTRA_STATUS));
        assertEquals(state, answer.getStringExtra(EXTRA_STATE));
    }

    @Test
    public void brightnessFiresAManualLevelAndRevertsToTheSavedModeAndLevel() throws Exception {
        // The mode is automatic and the level 200 before the fire, so the revert must bring back
        // the mode rather than a level.
        Settings.System.putInt(resolver, "screen_brightness_mode", 1);
        Settings.System.putInt(resolver, "screen_brightness", 200);
        String config = new Intent().putExtra("mode", 0).putExtra("brightness", 100).toUri(0);
        // The answer's state comes from getState after the fire and reads 42% for level 100.
        assertAnswer(request(1, REQUEST_FIRE, config), STATUS_SUCCESS, "42%");
        assertEquals(0, Settings.System.getInt(resolver, "screen_brightness_mode"));
        assertEquals(100, Settings.System.getInt(resolver, "screen_brightness"));

        // A null config makes the revert use the mode and level saved at the fire.
        assertAnswer(request(1, REQUEST_REVERT, null), STATUS_SUCCESS, "Auto adjust");
        assertEquals(1, Settings.System.getInt(resolver, "screen_brightness_mode"));
        // From a manual level, that level comes back too
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        Settings.System.putInt(resolver, "screen_brightness", 200);
        request(1, REQUEST_FIRE, config);
        assertAnswer(request(1, REQUEST_REVERT, null), STATUS_SUCCESS, "85%");
        assertEquals(200, Settings.System.getInt(resolver, "screen_brightness"));
    }

    @Test
    public void onOffActionsFireAndRevert() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        assertAnswer(request(0, REQUEST_FIRE, new Intent().putExtra("state", true).toUri(0)), STATUS_SUCCESS, "On");
        assertTrue(connectivity.getMobileDataEnabled());
        // Each revert answers with the state opposite to its fire, and the device follows.
        assertAnswer(request(0, REQUEST_REVERT, null), STATUS_SUCCESS, "Off");
        assertFalse(connectivity.getMobileDataEnabled());

        assertAnswer(request(2, REQUEST_FIRE, new Intent().putExtra("state", false).toUri(0)), STATUS_SUCCESS, "Off");
        // Turning sync off shows up as restricted background data in the host's network policy.
        assertTrue(host.networkPolicy.getRestrictBackground());
        assertAnswer(request(2, REQUEST_REVERT, null), STATUS_SUCCESS, "On");
        assertFalse(host.networkPolicy.getRestrictBackground());
    }

    @Test
    public void processorSpeedFiresPowerSaverAndRevertsToPerformance() throws Exception {
        assertAnswer(request(3, REQUEST_FIRE, new Intent().putExtra("mode", 1).toUri(0)), STATUS_SUCCESS, "Power saver");
        assertAnswer(request(3, REQUEST_REVERT, null), STATUS_SUCCESS, "Performance");
    }

    @Test
    public void refreshAnswersTheUpdatedConfigAndItsDescriptionAndListAnswersTheConfigs() throws Exception {
        // Refresh rewrites mode 2 as mode 1 and describes the rewritten config, so the description
        // reads Auto adjust, not Smart adjust.
        Intent refreshed = request(1, REQUEST_REFRESH, new Intent().putExtra("mode", 2).toUri(0));
        assertEquals(1, Intent.parseUri(refreshed.getStringExtra(EXTRA_CONFIG), 0).getIntExtra("mode", -1));
        assertEquals("Auto adjust", refreshed.getStringExtra(EXTRA_DESCRIPTION));

        // List needs no config. Index 1 of the config list is the off config, matching the On, Off
        // order of the descriptions.
        Intent listed = request(0, REQUEST_LIST, null);
        assertEquals(STATUS_SUCCESS, listed.getStringExtra(EXTRA_STATUS));
        assertEquals("Mobile data", listed.getStringExtra(EXTRA_ACTION_STRING));
        assertEquals(Arrays.asList("On", "Off"), listed.getStringArrayListExtra(EXTRA_DESCRIPTION_LIST));
        String offConfig = listed.getStringArrayListExtra(EXTRA_CONFIG_LIST).get(1);
        assertFalse(Intent.parseUri(offConfig, 0).getBooleanExtra("state", true));
    }

    @Test
    public void requestAndAnswerLandInTheDebugTrail() throws Exception {
        // Installs the debug provider stub before the request, so both rows are written to it.
        DebugProvider.install();
        Intent answer = request(3, REQUEST_FIRE, new Intent().putExtra("mode", 0).toUri(0));
        Cursor rows = resolver.query(DebugQA.CONTENT_URI, null, null, null, null);
        assertEquals(2, rows.getCount());
        // Rows come back in order: the request as in, then the answer as out. Both carry the rule
        // key as mode, the answer's request id and the action key.
        for (String direction : new String[] {"in", "out"}) {
            rows.moveToNext();
            assertEquals(direction, rows.getString(rows.getColumnIndex(DebugQA.Direction.KEY)));
            assertEquals("rule", rows.getString(rows.getColumnIndex(DebugQA.Mode.KEY)));
            assertEquals(answer.getStringExtra(EXTRA_DEBUG_REQRESP), rows.getString(rows.getColumnIndex(DebugQA.RequestID.KEY)));
            assertEquals(FW_PUBLISHER_KEYS[3], rows.getString(rows.getColumnIndex(DebugQA.ComponentInst.KEY)));
        }
        rows.close();
    }

    @Test
    public void anUnknownActionKeyIsAFailureAndChangesNothing() throws Exception {
        Settings.System.putInt(resolver, "screen_brightness", 200);
        String config = new Intent().putExtra("mode", 0).putExtra("brightness", 100).toUri(0);
        // A key missing from ActionHelper's map still gets an answer, marked as failure.
        Intent answer = engine.request("com.motorola.contextual.actions.Unknown", REQUEST_FIRE, "rule", config);
        assertEquals(STATUS_FAILURE, answer.getStringExtra(EXTRA_STATUS));
        // The level is still 200, which shows that no action ran.
        assertEquals(200, Settings.System.getInt(resolver, "screen_brightness"));
    }
}

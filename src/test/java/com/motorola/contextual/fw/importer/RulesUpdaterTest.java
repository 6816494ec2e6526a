/*
 * Tests the rules updater service, which moves rule XML between the rules engine, the app's shared
 * preferences and the device-setup store. Each test puts values in the DeviceSetupProvider stub or
 * in the engine's backup preference. It then sends the RULES_UPDATER broadcast through update,
 * waits for the service to stop itself, and collects the import types of the CANNED_RULES
 * broadcasts the service sent. Results are then read from the store, from the app's preferences
 * under the xmlcontent key, and from the names the stub was asked for.
 */
package com.motorola.contextual.fw.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextual.fw.util.BlurDeviceSetupProxy;
import com.motorola.contextual.stubs.DeviceSetupProvider;
import com.motorola.contextual.stubs.Host;
import com.motorola.contextual.stubs.RulesEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesUpdaterTest implements Constants {

    /**
     * The preference key under which both the app and the engine keep a rules XML string.
     */
    private static final String XML_CONTENT = "com.motorola.contextual.smartrules.xmlcontent";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Serves the device-setup authority for these tests. Its namesRead records every name queried,
     * in order.
     */
    private final DeviceSetupProvider provider = DeviceSetupProvider.install();

    /**
     * The smallest rule XML the tests use, with only a key and a name.
     */
    private static String rule(String key, String name) {
        return "<SMARTRULE><RULEINFO><KEY>" + key + "</KEY><NAME>" + name + "</NAME></RULEINFO></SMARTRULE>";
    }

    /** Starts the updater with the RULES_UPDATER broadcast and returns the import types it announced. */
    private List<Integer> update(boolean download, int importType) throws Exception {
        // The broadcasts sent before this update, so that only the ones that follow are read.
        int sent = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent("com.motorola.contextual.launch.RULES_UPDATER")
                .putExtra("com.motorola.contextual.intent.extra.IS_DOWNLOAD", download)
                .putExtra("com.motorola.contextual.smartrules.importtype", importType));
        // The service works on a thread of its own. awaitStop polls up to 500 times, 10 ms apart,
        // and the test fails if the service is still running.
        assertTrue(host.awaitStop(RulesUpdaterService.class));
        List<Integer> announced = new ArrayList<Integer>();
        // The first broadcast after the earlier ones is the RULES_UPDATER broadcast itself, so
        // sent + 1 skips it. Every broadcast after it must be CANNED_RULES.
        for (Intent intent : shadowOf(app).getBroadcastIntents().subList(sent + 1, shadowOf(app).getBroadcastIntents().size())) {
            assertEquals("com.motorola.rules.launch.CANNED_RULES", intent.getAction());
            // A missing import type reads as 0.
            announced.add(intent.getIntExtra("com.motorola.contextual.smartrules.importtype", 0));
        }
        return announced;
    }

    private String shared(String prefName) {
        return app.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(XML_CONTENT, null);
    }

    @Test
    public void downloadRestoresStoredRulesOrAnnouncesThatThereAreNone() throws Exception {
        // With nothing stored under myrules, a download of type 4 announces type 6 instead.
        assertEquals(Arrays.asList(6), update(true, 4));
        BlurDeviceSetupProxy.setDeviceSetupProvider(app.getContentResolver(), "com.motorola.contextual.myrules",
                "<RULES><OTHER/></RULES>");
        // XML that holds no SMARTRULE counts the same as none.
        assertEquals(Arrays.asList(6), update(true, 4));

        String xml = "<RULES>" + rule("a", "Home") + "</RULES>";
        BlurDeviceSetupProxy.setDeviceSetupProvider(app.getContentResolver(), "com.motorola.contextual.myrules", xml);
        // Once a rule is stored, type 4 is announced and the XML is kept unchanged in the restore
        // preference.
        assertEquals(Arrays.asList(4), update(true, 4));
        assertEquals(xml, shared(RESTORE_MYRULES_SHARED_PREFERENCE));
    }

    @Test
    public void uploadStoresTheEnginesBackupUnlessItIsEmpty() throws Exception {
        // Gives a context of the engine's package, so these preference writes land in the engine's
        // files rather than the app's.
        Context engine = new RulesEngine(host).install();
        engine.getSharedPreferences(BACKUP_MYRULES_SHARED_PREFERENCE, 0).edit().putString(XML_CONTENT, "").commit();
        // An empty backup announces nothing and writes nothing to the store.
        assertEquals(Arrays.asList(), update(false, 4));
        assertNull(BlurDeviceSetupProxy.readDeviceSetupProvider(app, "com.motorola.contextual.myrules"));

        String xml = "<RULES>" + rule("a", "Home") + "</RULES>";
        engine.getSharedPreferences(BACKUP_MYRULES_SHARED_PREFERENCE, 0).edit().putString(XML_CONTENT, xml).commit();
        update(false, 4);
        assertEquals(xml, BlurDeviceSetupProxy.readDeviceSetupProvider(app, "com.motorola.contextual.myrules"));
    }

    @Test
    public void newRulesAreSentOnceAndThenOnlyWhenNewOrChanged() throws Exception {
        String first = "<RULES>" + rule("a", "Home") + rule("b", "Work") + "</RULES>";
        BlurDeviceSetupProxy.setDeviceSetupProvider(app.getContentResolver(), "com.motorola.contextual.newrules", first);
        // The first time, every rule is announced and the whole XML is kept.
        assertEquals(Arrays.asList(5), update(true, 5));
        assertEquals(first, shared(NEWRULES_UPDATER_SHARED_PREFERENCE));

        // The same content a second time announces nothing.
        assertEquals(Arrays.asList(), update(true, 5));

        String next = "<NEXT_CONTENT>2</NEXT_CONTENT>";
        // Rule a is unchanged, b has a new name and c is new.
        BlurDeviceSetupProxy.setDeviceSetupProvider(app.getContentResolver(), "com.motorola.contextual.newrules",
                "<RULES>" + rule("a", "Home") + rule("b", "Office") + rule("c", "Car") + next + "</RULES>");
        assertEquals(Arrays.asList(5), update(true, 5));
        String sent = shared(NEWRULES_UPDATER_SHARED_PREFERENCE);
        // The unchanged rule is left out, while the changed rule, the new rule and the
        // NEXT_CONTENT element are kept.
        assertFalse(sent.contains("Home"));
        assertTrue(sent.contains(rule("b", "Office")) && sent.contains(rule("c", "Car")) && sent.contains(next));
    }

    @Test
    public void appVersionIsReadFromTheStore() throws Exception {
        // A download of type 6 only reads the myappversion name from the store and announces
        // nothing.
        assertEquals(Arrays.asList(), update(true, 6));
        assertEquals(Arrays.asList("com.motorola.contextual.myappversion"), provider.namesRead);
    }
}

package com.motorola.contextual.stubs;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.motorola.contextual.fw.actions.Constants;
import com.motorola.contextual.fw.actions.DebugQA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its host, Robolectric, and plays the rules engine: fires and reverts
 * Brightness, then prints the answers and the debug rows. mvn test -Dtest=RulesEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class RulesEngineExample implements Constants {

    @Test
    public void fireAndRevertBrightness() throws Exception {
        DebugProvider.install();
        RulesEngine engine = new RulesEngine(new Host());
        String config = new Intent().putExtra("mode", 0).putExtra("brightness", 128).toUri(0);
        System.out.println("fire: " + engine.request(FW_PUBLISHER_KEYS[1], REQUEST_FIRE, "rule1", config).getExtras());
        System.out.println("revert: " + engine.request(FW_PUBLISHER_KEYS[1], REQUEST_REVERT, "rule1", null).getExtras());
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(DebugQA.CONTENT_URI, null, null,
                null, null);
        System.out.println("debug rows: " + DatabaseUtils.dumpCursorToString(rows));
        rows.close();
    }
}

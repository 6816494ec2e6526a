package com.motorola.contextual.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.motorola.contextual.fw.actions.Constants;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rules engine, com.motorola.contextual.smartrules: its package, which holds the
 * preference files the app reads; it sends requests to the app and reads the answers.
 */
public final class RulesEngine implements Constants {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Host mHost;

    public RulesEngine(Host host) {
        mHost = host;
    }

    /** Installs the engine's package and returns its context, which opens its preference files. */
    public Context install() throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = RULES_ENGINE_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = RULES_ENGINE_PACKAGE;
        info.applicationInfo.dataDir = new File(mApp.getDataDir().getParentFile(), RULES_ENGINE_PACKAGE).getPath();
        info.applicationInfo.targetSdkVersion = 15;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        return mApp.createPackageContext(RULES_ENGINE_PACKAGE, 0);
    }

    /** Sends a request, lets the host carry it out, and returns the answer, null when none came. */
    public Intent request(String actionKey, int requestType, String ruleKey, String config) throws Exception {
        Intent request = new Intent(ACTION_REQUEST);
        request.putExtra(EXTRA_ACTION_KEY, actionKey);
        request.putExtra(EXTRA_REQUEST_TYPE, requestType);
        request.putExtra(EXTRA_RULE_KEY, ruleKey);
        if (config != null) {
            request.putExtra(EXTRA_CONFIG, config);
        }
        int answered = answers().size();
        mApp.sendBroadcast(request);
        mHost.run();
        List<Intent> answers = answers();
        return (answers.size() > answered) ? answers.get(answers.size() - 1) : null;
    }

    /** Every answer the app has sent to the engine, state changes included. */
    public List<Intent> answers() {
        List<Intent> answers = new ArrayList<Intent>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (ACTION_RESPONSE.equals(intent.getAction()) && RULES_ENGINE_PACKAGE.equals(intent.getPackage())) {
                answers.add(intent);
            }
        }
        return answers;
    }
}

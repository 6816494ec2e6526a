package com.motorola.contextual.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the part of Android that Robolectric leaves to a test: it sets up the device's
 * telephony and network policy service, delivers what is queued on the loopers and runs each
 * service the app starts, keeping one instance of each alive as the device does.
 */
public final class Host {

    /** The device's network policy service. */
    public final NetworkPolicyService networkPolicy = NetworkPolicyService.install();
    private final Map<String, ServiceController<?>> mServices = new HashMap<String, ServiceController<?>>();
    private int mStartId;

    /** A device whose TelephonyManager serves the default data subscription; data starts disabled. */
    public Host() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(),
                telephony);
    }

    /** Runs queued broadcasts, callbacks and started services until nothing is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() throws ClassNotFoundException {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = mServices.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) Class.forName(name)).create();
                mServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
            idle();
        }
        // A service that stopped itself is destroyed, and made anew when started again
        for (Map.Entry<String, ServiceController<?>> service : new HashMap<String, ServiceController<?>>(mServices).entrySet()) {
            if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                service.getValue().destroy();
                mServices.remove(service.getKey());
            }
        }
    }

    /** Runs until a service that works on a thread of its own stops itself; false after 5 seconds. */
    public boolean awaitStop(Class<? extends Service> serviceClass) throws Exception {
        for (int i = 0; i < 500; i++) {
            run();
            if (service(serviceClass) == null) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The running instance of a service, null when none runs. */
    public Service service(Class<? extends Service> serviceClass) {
        ServiceController<?> service = mServices.get(serviceClass.getName());
        return service == null ? null : service.get();
    }

    /** Idles the main looper and the services' own loopers. */
    public static void idle() {
        // Queued messages run only when a test calls run or idle, unlike on a device, where each
        // looper runs its messages on its own.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}

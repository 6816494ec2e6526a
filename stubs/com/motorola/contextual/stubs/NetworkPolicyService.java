package com.motorola.contextual.stubs;

import android.content.Context;
import android.net.INetworkPolicyListener;
import android.net.INetworkPolicyManager;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's network policy service ("netpolicy"): keeps restrict-background and
 * tells the registered listeners when it changes. Every other call answers INetworkPolicyManager's
 * defaults.
 */
public class NetworkPolicyService extends INetworkPolicyManager.Default {

    private final List<INetworkPolicyListener> mListeners = new CopyOnWriteArrayList<INetworkPolicyListener>();
    private boolean mRestrictBackground;

    /** Serves a new instance as "netpolicy"; call before the app first asks for it. */
    public static NetworkPolicyService install() {
        NetworkPolicyService service = new NetworkPolicyService();
        ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class, service);
        return service;
    }

    @Override
    public void registerListener(INetworkPolicyListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(INetworkPolicyListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean getRestrictBackground() {
        return mRestrictBackground;
    }

    @Override
    public void setRestrictBackground(boolean restrictBackground) throws RemoteException {
        // Listeners are called right away on the caller's thread, and no permission is checked.
        // Android's service checks MANAGE_NETWORK_POLICY and notifies listeners from its handler.
        if (restrictBackground != mRestrictBackground) {
            mRestrictBackground = restrictBackground;
            for (INetworkPolicyListener listener : mListeners) {
                listener.onRestrictBackgroundChanged(restrictBackground);
            }
        }
    }
}

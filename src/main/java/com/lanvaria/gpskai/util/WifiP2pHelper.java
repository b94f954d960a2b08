package com.lanvaria.gpskai.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

/**
 * Follows the phone's WiFi Direct connection (the system's connection-changed broadcast) and keeps
 * the device at the other end.
 */
public final class WifiP2pHelper {
    private static WifiP2pHelper instance;
    private volatile WifiP2pDevice connectedDevice;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    private WifiP2pHelper(Context context) {
        // The broadcast is sticky: registering returns the last one, so the state is known at once.
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        Intent last = Build.VERSION.SDK_INT >= 33
                ? context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                : context.registerReceiver(receiver, filter);
        if (last != null) update(last);
    }

    public static synchronized WifiP2pHelper getInstance(Context context) {
        if (instance == null) instance = new WifiP2pHelper(context.getApplicationContext());
        return instance;
    }

    /** The device the phone is joined to over WiFi Direct, or null. */
    public WifiP2pDevice getConnectedDevice() {
        return connectedDevice;
    }

    private void update(Intent intent) {
        WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
        if (info == null || !info.groupFormed || group == null) {
            connectedDevice = null;
        } else if (group.isGroupOwner()) {
            // The phone leads the group: the device is its first client.
            connectedDevice = group.getClientList().isEmpty() ? null : group.getClientList().iterator().next();
        } else {
            connectedDevice = group.getOwner();
        }
    }
}

/*
 * Turns USB broadcasts into listener calls. register() adds one receiver on the application
 * context for attach, detach and the app's permission action, and onReceive routes each intent by
 * its action to the matching listener method. unregister() removes that same receiver, so it
 * belongs after a register(), once per register(), since Android throws for a receiver that is not
 * registered.
 */
package com.lanvaria.gpskai.util.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Watches USB devices: once registered, it hears the attach, detach and permission broadcasts and
 * tells its listener, passing itself, the UsbManager and the device. The permission broadcast is the
 * one a UsbManager.requestPermission PendingIntent sends with ACTION_USB_PERMISSION.
 */
public class UsbMonitor {
    public static final String ACTION_USB_PERMISSION = "com.lanvaria.gpskai.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final UsbMonitorListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device is read before the action is checked, and the listener gets it as the
            // intent carries it, null when the extra is absent.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onDeviceAttached(UsbMonitor.this, usbManager, device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onDeviceDetached(UsbMonitor.this, usbManager, device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                listener.onPermissionResult(UsbMonitor.this, usbManager, device);
            }
        }
    };

    public UsbMonitor(Context context, UsbMonitorListener listener) {
        // Registering on the application context ties the receiver to the app rather than to the
        // activity passed in, while the UsbManager comes from the context as given.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a receiver registered at runtime must declare whether other apps may
            // send to it; this one is not exported.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Must get the same receiver object register() added.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}

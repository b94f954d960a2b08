package com.lanvaria.gpskai.util.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Each callback receives the monitor, the UsbManager and the device involved, so implementers need
 * not keep their own references.
 */
public interface UsbMonitorListener {

    /**
     * Called when device attach or connect to USB host.
     */
    void onDeviceAttached(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device);

    /**
     * Called when request permission has finished.
     */
    void onPermissionResult(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device);

    /**
     * Called when device detach from or disconnect USB host.
     */
    void onDeviceDetached(UsbMonitor usbMonitor, UsbManager usbManager, UsbDevice device);

}

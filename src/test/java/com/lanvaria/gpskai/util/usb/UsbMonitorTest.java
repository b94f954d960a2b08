/*
 * The test builds a UsbDevice through reflection and registers a UsbMonitor whose listener logs
 * each callback together with the device's name. The listener also checks that it receives the
 * system UsbManager and the monitor itself. Attach, permission and detach broadcasts are then sent
 * through the application context, one at a time. After unregister, another attach broadcast must
 * leave the log unchanged.
 */
package com.lanvaria.gpskai.util.usb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** UsbMonitor hears the USB broadcasts and tells its listener. */
@RunWith(RobolectricTestRunner.class)
public class UsbMonitorTest {
    /**
     * Entries are "<event> <device name>" in the order the listener heard them.
     */
    private final List<String> heard = new ArrayList<>();

    private static UsbDevice device(String name) {
        // IUsbSerialReader is not in the public SDK, so it is loaded by name and answered with a
        // proxy that returns null for every call.
        Class<?> reader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),
                "android.hardware.usb.IUsbSerialReader");
        // Only the name is checked later; the argument types must match the SDK's UsbDevice
        // constructor exactly, or callConstructor fails.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, name), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(reader, Proxy.newProxyInstance(reader.getClassLoader(),
                        new Class<?>[] {reader}, (proxy, method, args) -> null)), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void attachPermissionAndDetachReachTheListenerUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = device("/dev/bus/usb/001/002");
        // The one-element array lets the anonymous listener refer to the monitor, which is only
        // assigned after the constructor returns.
        UsbMonitor[] monitors = new UsbMonitor[1];
        UsbMonitor monitor = monitors[0] = new UsbMonitor(context, new UsbMonitorListener() {
            void hear(String what, UsbMonitor m, UsbManager manager, UsbDevice d) {
                heard.add(what + " " + d.getDeviceName());
                // The manager handed to the listener must be the same instance the context returns
                // for USB_SERVICE.
                assertSame(usbManager, manager);
                assertSame(monitors[0], m);
            }

            @Override
            public void onDeviceAttached(UsbMonitor m, UsbManager manager, UsbDevice d) {
                hear("attached", m, manager, d);
            }

            @Override
            public void onPermissionResult(UsbMonitor m, UsbManager manager, UsbDevice d) {
                hear("permission", m, manager, d);
            }

            @Override
            public void onDeviceDetached(UsbMonitor m, UsbManager manager, UsbDevice d) {
                hear("detached", m, manager, d);
            }
        });
        // Registration comes before any broadcast; broadcasts sent earlier would not reach the
        // listener.
        monitor.register();
        for (String action : new String[] {UsbManager.ACTION_USB_DEVICE_ATTACHED,
                UsbMonitor.ACTION_USB_PERMISSION, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
            // Each broadcast carries the device as EXTRA_DEVICE, and the listener takes the logged
            // name from it.
            context.sendBroadcast(new Intent(action)
                    .putExtra(UsbManager.EXTRA_DEVICE, device));
            // Idling after each send delivers that broadcast before the next is sent, so heard
            // keeps the send order.
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("attached /dev/bus/usb/001/002", "permission /dev/bus/usb/001/002",
                "detached /dev/bus/usb/001/002"), heard);

        monitor.unregister();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
        // Still three entries: the attach sent after unregister was not delivered.
        assertEquals(3, heard.size());
    }
}

/*
 * Finds USB serial drivers with the usb-serial-for-android prober and obtains Android USB
 * permission for a device. request calls the Callback at once when there is no UsbManager or
 * permission is already held. Otherwise it calls back from a one-shot receiver on the application
 * context, fired by the PendingIntent passed to requestPermission. requestBlocking wraps request
 * with a CountDownLatch so a background thread can wait for that result up to a timeout.
 */
package com.pririto.robotctl.flash;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * USB helpers: finding serial drivers and acquiring USB permission, either
 * into a callback or (from a background thread) as a blocking call.
 */
public final class UsbAccess {
    /**
     * The same string is used for the receiver's filter and the PendingIntent; changing one
     * without the other means the result is never delivered.
     */
    private static final String ACTION = "com.pririto.robotctl.USB_PERMISSION";

    private UsbAccess() {
    }

    public static UsbManager manager(Context ctx) {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    public static List<UsbSerialDriver> drivers(Context ctx) {
        UsbManager manager = manager(ctx);
        // With no USB service, returns an empty list instead of null.
        if (manager == null) return new ArrayList<>();
        return UsbSerialProber.getDefaultProber().findAllDrivers(manager);
    }

    public static boolean hasPermission(Context ctx, UsbDevice device) {
        UsbManager manager = manager(ctx);
        return manager != null && manager.hasPermission(device);
    }

    /**
     * Blocking USB permission request; call from a background thread.
     * Returns whether permission was granted.
     */
    public static boolean requestBlocking(Context ctx, UsbDevice device, int timeoutMs) {
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the lambda write the result, since lambdas capture only
        // effectively final locals.
        boolean[] granted = {false};
        request(ctx, device, (d, ok) -> {
            granted[0] = ok;
            latch.countDown();
        });
        try {
            // The await result is ignored: on a timeout or interrupt the method returns false
            // unless the callback has already run.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that await cleared when it threw.
            Thread.currentThread().interrupt();
        }
        return granted[0];
    }

    /** Asks Android for USB permission and reports the result to the callback. */
    public static void request(Context ctx, final UsbDevice device, final Callback callback) {
        UsbManager manager = manager(ctx);
        if (manager == null) {
            callback.onResult(device, false);
            return;
        }
        if (manager.hasPermission(device)) {
            callback.onResult(device, true);
            return;
        }
        final Context app = ctx.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ACTION.equals(intent.getAction())) return;
                try {
                    // Unregisters first so the callback fires only once; a failure here is
                    // ignored.
                    app.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                // A missing extra counts as denied.
                boolean ok = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                callback.onResult(device, ok);
            }
        };
        ContextCompat.registerReceiver(app, receiver, new IntentFilter(ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // From Android S on, FLAG_MUTABLE is needed so the system can add the grant extra to this
        // intent; setPackage keeps the broadcast inside this app.
        PendingIntent pending = PendingIntent.getBroadcast(app, 0,
                new Intent(ACTION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));
        manager.requestPermission(device, pending);
    }

    public interface Callback {
        void onResult(UsbDevice device, boolean granted);
    }
}

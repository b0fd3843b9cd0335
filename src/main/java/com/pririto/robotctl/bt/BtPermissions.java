package com.pririto.robotctl.bt;

import android.Manifest;
import android.os.Build;

/** The runtime permissions that listing paired devices and connecting need on the running SDK. */
public final class BtPermissions {
    private BtPermissions() {}

    /** Never null; empty before Android 12, where the install-time Bluetooth permissions suffice. */
    public static String[] required() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[0];
    }
}

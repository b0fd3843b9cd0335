// Stand-in for usb-serial-for-android (served by no registry here): CP210x bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class Cp21xxSerialDriver extends BulkSerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) { super(device); }
}

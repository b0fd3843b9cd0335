// Stand-in for usb-serial-for-android (served by no registry here): CH340/CH341 bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class Ch34xSerialDriver extends BulkSerialDriver {
    public Ch34xSerialDriver(UsbDevice device) { super(device); }
}

// Stand-in for usb-serial-for-android (served by no registry here): FTDI bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class FtdiSerialDriver extends BulkSerialDriver {
    public FtdiSerialDriver(UsbDevice device) { super(device); }
}

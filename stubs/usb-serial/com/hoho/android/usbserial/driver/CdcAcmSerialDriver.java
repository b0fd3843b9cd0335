// Stand-in for usb-serial-for-android (served by no registry here): CDC-ACM class devices (Arduino Uno, Mega, Micro and its bootloader).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class CdcAcmSerialDriver extends BulkSerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) { super(device); }
}

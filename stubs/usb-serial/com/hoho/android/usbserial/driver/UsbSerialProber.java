// Stand-in for usb-serial-for-android (served by no registry here): picks a driver by USB vendor/product id.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() { return DEFAULT; }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> out = new ArrayList<>();
        for (UsbDevice d : manager.getDeviceList().values()) {
            UsbSerialDriver driver = probe(d);
            if (driver != null) out.add(driver);
        }
        return out;
    }

    private static UsbSerialDriver probe(UsbDevice d) {
        int vid = d.getVendorId(), pid = d.getProductId();
        if (vid == 0x2341 || vid == 0x2A03) return new CdcAcmSerialDriver(d);   // Arduino, incl. the 32U4 bootloader
        if (vid == 0x1A86 && (pid == 0x7523 || pid == 0x5523)) return new Ch34xSerialDriver(d);
        if (vid == 0x0403 && (pid == 0x6001 || pid == 0x6010 || pid == 0x6015)) return new FtdiSerialDriver(d);
        if (vid == 0x10C4 && (pid == 0xEA60 || pid == 0xEA70)) return new Cp21xxSerialDriver(d);
        // Unmatched devices get no driver, while the library's default table also lists other
        // chips, Prolific PL2303 among them.
        return null;
    }
}

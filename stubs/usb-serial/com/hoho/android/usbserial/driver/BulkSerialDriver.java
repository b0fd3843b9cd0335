// Stand-in for usb-serial-for-android (served by no registry here): one port moving bytes through the
// UsbDeviceConnection that the app opened, over the device's bulk endpoints. Every chip kind sets its line
// coding and DTR/RTS with the CDC-ACM class requests (SET_LINE_CODING 0x20, SET_CONTROL_LINE_STATE 0x22).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class BulkSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    protected BulkSerialDriver(UsbDevice device) {
        this.device = device;
        // Always one port, while the library's FtdiSerialDriver builds one port per interface, so
        // a dual-port FT2232 (product 0x6010) would show two ports there.
        this.ports = Collections.singletonList(new Port());
    }

    @Override public UsbDevice getDevice() { return device; }

    @Override public List<UsbSerialPort> getPorts() { return ports; }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface iface;
        private UsbEndpoint in, out;
        private boolean dtr, rts;

        @Override public void open(UsbDeviceConnection c) throws IOException {
            if (connection != null) throw new IOException("Already open");
            for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
                UsbInterface f = device.getInterface(i);
                in = out = null;
                for (int e = 0; e < f.getEndpointCount(); e++) {
                    UsbEndpoint ep = f.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
                }
                iface = f;
            }
            if (in == null || out == null) throw new IOException("No bulk endpoints");
            if (!c.claimInterface(iface, true)) throw new IOException("Could not claim the interface");
            connection = c;
        }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            control(0x20, 0, coding);
        }

        @Override public void setDTR(boolean value) throws IOException { dtr = value; control(0x22, lines(), null); }

        @Override public void setRTS(boolean value) throws IOException { rts = value; control(0x22, lines(), null); }

        private int lines() { return (dtr ? 1 : 0) | (rts ? 2 : 0); }

        private void control(int request, int value, byte[] data) throws IOException {
            if (connection == null) throw new IOException("Not open");
            // The index sent is that of the interface holding the bulk endpoints, whereas the
            // library's CDC-ACM port sends these requests to the device's separate communication
            // (control) interface.
            int r = connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, request, value, iface.getId(),
                    data, data == null ? 0 : data.length, 1000);
            if (r < 0) throw new IOException("Control transfer failed");
        }

        @Override public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) throw new IOException("Not open");
            return Math.max(0, connection.bulkTransfer(in, dest, dest.length, timeout));
        }

        @Override public void write(byte[] src, int timeout) throws IOException {
            for (int off = 0; off < src.length; ) {
                if (connection == null) throw new IOException("Not open");
                int n = connection.bulkTransfer(out, src, off, src.length - off, timeout);
                if (n <= 0) throw new IOException("Write failed after " + off + " of " + src.length + " bytes");
                off += n;
            }
        }

        @Override public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Already closed");
            connection = null;
            c.releaseInterface(iface);
            c.close();
        }
    }
}

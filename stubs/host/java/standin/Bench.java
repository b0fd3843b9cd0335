// Stand-in: attaches a simulated Board to the app under Robolectric, as the paired HC-05 on the default
// Bluetooth adapter and as a USB serial device in UsbManager. The nested shadows are listed in
// src/test/resources/robolectric.properties.
package standin;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static android.bluetooth.BluetoothDevice.EXTRA_DEVICE;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Bench {
    public static final String HC05 = "98:D3:31:F5:12:34";
    private static Application app;
    private static Board bt;
    private static BtSocket link;
    private static final Map<Board, UsbDevice> usb = new LinkedHashMap<>();
    private static final Map<String, Board> names = new HashMap<>();   // every device name a board had
    private static UsbDevice asking;
    private static PendingIntent answer;
    private static int devNo;
    private static volatile int connectMs;

    private Bench() {}

    /** Pairs the board as "HC-05" on the enabled default adapter; its sockets reach the board's serial line. */
    public static synchronized BluetoothDevice attachBluetooth(Board b) {
        app();
        bt = b;
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(a)).setEnabled(true);
        BluetoothDevice d = a.getRemoteDevice(HC05);
        ShadowBluetoothDevice s = Shadow.extract(d);
        s.setName("HC-05");
        s.setBondState(BOND_BONDED);
        bonded(d, true);
        return d;
    }

    /** Makes each Bluetooth connect take this long, as a far or busy HC-05 does (0, the default: at once). */
    public static synchronized void slowBluetooth(int ms) { app(); connectMs = ms; }

    /** Breaks the current Bluetooth link (the app's read and write fail); a new connect works. */
    public static synchronized void dropBluetooth() {
        if (link != null) link.close();
    }

    /** Plugs the board in over USB; without permission the app's request waits for answerUsbPermission. */
    public static synchronized UsbDevice attachUsb(Board b, boolean permission) {
        app();
        UsbDevice d = device(b);
        usb.put(b, d);
        plug(d, permission, true);
        return d;
    }

    public static synchronized void detachUsb(Board b) {
        app();
        UsbDevice d = usb.remove(b);
        names.values().removeIf(x -> x == b);
        if (d != null) plug(d, false, false);
    }

    /** Answers the app's pending USB permission request as the user would; false if none is pending. */
    public static boolean answerUsbPermission(boolean granted) throws PendingIntent.CanceledException {
        UsbDevice d;
        PendingIntent pi;
        synchronized (Bench.class) {
            app();
            d = asking;
            pi = answer;
            answer = null;
        }
        if (pi == null) return false;
        if (granted) ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(d);
        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return true;
    }

    /** Forgets the boards of an earlier test (each Robolectric test has its own Application). */
    private static void app() {
        if (app == RuntimeEnvironment.getApplication()) return;
        app = RuntimeEnvironment.getApplication();
        bt = null;
        link = null;
        connectMs = 0;
        usb.clear();
        names.clear();
        answer = null;
    }

    /** A board whose product id changed (the Micro's Caterina and back) enumerates anew, permitted. */
    private static synchronized void sync() {
        app();
        for (Map.Entry<Board, UsbDevice> e : usb.entrySet()) {
            if (e.getKey().productId() == e.getValue().getProductId()) continue;
            plug(e.getValue(), false, false);
            e.setValue(device(e.getKey()));
            plug(e.getValue(), true, true);
        }
    }

    private static UsbDevice device(Board b) {
        UsbInterface f = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        f.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration c = new UsbConfiguration(1, null, 0x80, 50);
        c.setInterfaces(new Parcelable[]{f});
        String name = String.format("/dev/bus/usb/001/%03d", ++devNo);
        names.put(name, b);
        int pid = b.productId();
        String product = pid == 0x0043 ? "Arduino Uno" : pid == 0x0042 ? "Arduino Mega 2560"
                : pid == 0x6001 ? "FT232R USB UART" : pid == 0x7523 ? "USB Serial" : "Arduino Micro";
        return new UsbDevice.Builder(name, b.vendorId(), pid, 0, 0, 0, null, product, "1.00", new UsbConfiguration[]{c},
                null, false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    private static void plug(UsbDevice d, boolean permission, boolean in) {
        ShadowUsbManager m = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
        if (in) m.addOrUpdateUsbDevice(d, permission);
        else m.removeUsbDevice(d);
        post(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, d), false);
    }

    /** Broadcasts as the system does: later, on the main thread. */
    private static void post(Intent i, boolean ordered) {
        Application a = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ordered) a.sendOrderedBroadcast(i, null);
            else a.sendBroadcast(i);
        });
    }

    private static void bonded(BluetoothDevice d, boolean yes) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> s = a.getBondedDevices() == null ? new HashSet<>() : new HashSet<>(a.getBondedDevices());
        if (yes) s.add(d);
        else s.remove(d);
        ((ShadowBluetoothAdapter) Shadow.extract(a)).setBondedDevices(s);
    }

    /** BluetoothDevice: a new socket per connect; bonding sends the broadcasts a phone sends (HC-05 PIN 1234). */
    @Implements(BluetoothDevice.class)
    public static class BtDevice extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;

        @Implementation protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
            synchronized (Bench.class) {
                app();
                ((BtSocket) Shadow.extract(s)).board = HC05.equals(real.getAddress()) ? bt : null;
            }
            return s;
        }

        @Implementation protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return createRfcommSocketToServiceRecord(uuid);
        }

        @Implementation protected boolean removeBond() { bond(BOND_NONE); return true; }

        @Implementation protected boolean createBond() {
            bond(BOND_BONDING);
            post(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(EXTRA_DEVICE, real)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), true);
            return true;
        }

        @Implementation protected boolean setPin(byte[] pin) {
            super.setPin(pin);
            // The bond is settled as setPin returns: bonded for the right PIN, BOND_NONE
            // otherwise. On a phone, the outcome arrives later from the remote device.
            bond("1234".equals(new String(pin)) ? BOND_BONDED : BOND_NONE);
            return true;
        }

        private void bond(int state) {
            int before = getBondState();
            setBondState(state);
            bonded(real, state == BOND_BONDED);
            post(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(EXTRA_DEVICE, real)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, before), false);
        }
    }

    /** BluetoothSocket: its streams are the board's serial line until closed or dropped. */
    @Implements(BluetoothSocket.class)
    public static class BtSocket extends ShadowBluetoothSocket {
        private Board board;
        private boolean open, closed;
        private Thread reader;

        @Implementation protected void connect() throws IOException {
            try { Thread.sleep(connectMs); } catch (InterruptedException e) { throw new IOException("interrupted"); }
            synchronized (this) {
                if (board == null || closed) throw new IOException("read failed, socket might closed or timeout, read ret: -1");
                open = true;
            }
            synchronized (Bench.class) { link = this; }
        }

        @Implementation protected synchronized boolean isConnected() { return open && !closed; }

        @Implementation protected InputStream getInputStream() {
            InputStream in = board.btInput();
            return new InputStream() {
                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    synchronized (BtSocket.this) {
                        if (closed) throw new IOException("bt socket closed, read return: -1");
                        reader = Thread.currentThread();
                    }
                    try {
                        return in.read(b, off, len);
                    } catch (InterruptedIOException e) {   // close() woke the read
                        throw new IOException("bt socket closed, read return: -1");
                    } finally {
                        synchronized (BtSocket.this) {
                            reader = null;
                            Thread.interrupted();   // a close() that came after the bytes
                        }
                    }
                }
            };
        }

        @Implementation protected OutputStream getOutputStream() {
            OutputStream out = board.btOutput();
            return new OutputStream() {
                @Override public void write(int b) throws IOException {
                    synchronized (BtSocket.this) { if (closed) throw new IOException("Broken pipe"); }
                    out.write(b);
                }
            };
        }

        @Implementation protected synchronized void close() {
            closed = true;
            if (reader != null) reader.interrupt();
        }
    }

    /** UsbManager: the device list follows the boards; a permission request waits for answerUsbPermission. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation @Override protected HashMap<String, UsbDevice> getDeviceList() {
            sync();
            return super.getDeviceList();
        }

        @Implementation protected void requestPermission(UsbDevice d, PendingIntent pi) {
            // Unlike Android, no dialog is shown and only the last request is kept. A second
            // request replaces the first, whose PendingIntent is then never sent.
            synchronized (Bench.class) { app(); asking = d; answer = pi; }
        }
    }

    /** UsbDeviceConnection: bulk and CDC control transfers go to the board of the opened device. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLine extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection real;

        private Board board() {
            synchronized (Bench.class) {
                app();
                return names.get(((UsbDevice) ReflectionHelpers.getField(real, "mDevice")).getDeviceName());
            }
        }

        @Implementation @Override protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            return bulkTransfer(ep, buf, 0, len, timeout);
        }

        @Implementation @Override protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            Board b = board();
            if (b == null) return -1;
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                b.fromHost(buf, off, len);
                return len;
            }
            byte[] t = new byte[len];
            int n = b.toHost(t, timeout <= 0 ? -1 : timeout);
            System.arraycopy(t, 0, buf, off, n);
            return n;
        }

        @Implementation @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
            Board b = board();
            if (b == null) return -1;
            int baud = request == 0x20 ? (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8 | (buf[2] & 0xFF) << 16 | buf[3] << 24 : 0;
            // This stub refuses rates above 2,000,000 baud with -1. Android's controlTransfer
            // passes the request to the device and returns its outcome.
            if (baud > 2_000_000) return -1;   // the bridge stalls a rate it cannot make
            if (request == 0x20) b.setBaud(baud);
            else if (request == 0x22) b.setDtrRts((value & 1) != 0, (value & 2) != 0);
            return len;
        }
    }
}

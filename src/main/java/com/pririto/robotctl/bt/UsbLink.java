package com.pririto.robotctl.bt;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * USB-serial transport over Android OTG (bulk transfers via {@code usb-serial-for-android}).
 *
 * <p>Implements the same {@link Link} interface as the other transports, so callers drive it the
 * same way: frames are queued with {@link #send} and incoming text arrives line by line.
 */
public final class UsbLink implements Link {

    private static final String TAG = "UsbLink";
    private static final int WRITE_TIMEOUT_MS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    private volatile UsbSerialPort port;
    private volatile UsbDeviceConnection connection;
    private SerialInputOutputManager io;
    private Thread writer;
    /** The connect thread whose result counts; disconnect() and a newer connect() replace it. */
    private volatile Thread connecting;

    private volatile BtState state = BtState.DISCONNECTED;
    private String name = "";

    private final StringBuilder line = new StringBuilder();

    public UsbLink(Listener listener) {
        this.listener = listener;
    }

    /**
     * Open the device on a background thread and stream lines up. Callbacks fire on the main thread.
     *
     * <p>Opening is tried up to three times with a short pause between attempts.
     */
    public void connect(UsbManager usbManager, UsbSerialDriver driver, int baud) {
        // Closes any earlier session first, so an old writer thread and reader cannot keep running
        // on a stale port.
        disconnect();
        name = describe(driver);
        setState(BtState.CONNECTING, "Opening " + name + "…");

        Thread t = new Thread(() -> {
            Exception last = null;
            // A disconnect() or a newer connect() ends the attempts of this older thread.
            for (int attempt = 0; attempt < 3 && connecting == Thread.currentThread(); attempt++) {
                if (attempt > 0) {
                    // An interrupt during the pause abandons the connect silently, and no final
                    // state is posted.
                    try { Thread.sleep(400); } catch (InterruptedException ie) { return; }
                }
                // A null manager or a refused open counts as a failed attempt. After three
                // failures ERROR and then DISCONNECTED are posted.
                UsbDeviceConnection conn = (usbManager == null) ? null : usbManager.openDevice(driver.getDevice());
                if (conn == null) {
                    last = new Exception("could not open the USB device (permission / device gone)");
                    continue;
                }
                UsbSerialPort opened = null;
                try {
                    UsbSerialPort p = driver.getPorts().get(0);
                    p.open(conn);
                    opened = p;
                    p.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                    // Some chips reject DTR/RTS control, so these lines are optional.
                    try { p.setDTR(true); p.setRTS(true); } catch (UnsupportedOperationException ignored) { }
                    // Superseded meanwhile: closes the port (and with it the connection), reports nothing.
                    if (connecting != Thread.currentThread()) { p.close(); return; }
                    // Must be set before the writer starts, because writeLoop runs only while port
                    // is this same object.
                    port = p;
                    connection = conn;
                    // Drops frames and any partial line left over from a previous session.
                    queue.clear();
                    line.setLength(0);

                    io = new SerialInputOutputManager(p, new SerialInputOutputManager.Listener() {
                        @Override public void onNewData(byte[] data) { onBytes(data); }
                        @Override public void onRunError(Exception e) { lost("USB link lost: " + e.getMessage()); }
                    });
                    io.start();

                    writer = new Thread(() -> writeLoop(p), "usb-writer");
                    writer.setDaemon(true);
                    writer.start();

                    setState(BtState.CONNECTED, "Connected over USB to " + name + " (" + baud + " baud)");
                    return;
                } catch (Exception e) {
                    last = e;
                    Log.w(TAG, "open attempt " + (attempt + 1) + " failed", e);
                    // Closes the port this attempt opened and releases the connection, so the next
                    // attempt can open them again.
                    if (opened != null) try { opened.close(); } catch (Exception ignored) { }
                    try { conn.close(); } catch (Exception ignored) { }
                }
            }
            if (connecting != Thread.currentThread()) return;
            setState(BtState.ERROR, "USB open failed: " + (last == null ? "?" : last.getMessage())
                    + " — unplug/replug and try again");
            setState(BtState.DISCONNECTED, "Not connected");
        }, "usb-connect");
        t.setDaemon(true);
        connecting = t;
        t.start();
    }

    /** Human label for a resolved driver: product name (if any), driver kind and vendor:product id. */
    public static String describe(UsbSerialDriver driver) {
        String chip = driver.getClass().getSimpleName().replace("SerialDriver", "");
        String product = null;
        try { product = driver.getDevice().getProductName(); } catch (Exception ignored) { }
        String pn = (product == null || product.isEmpty()) ? chip : product + " (" + chip + ")";
        return pn + String.format(" %04x:%04x", driver.getDevice().getVendorId(), driver.getDevice().getProductId());
    }

    private void onBytes(byte[] data) {
        for (byte b : data) {
            // Each byte becomes one char from 0 to 255, so multi-byte UTF-8 arrives as separate
            // chars.
            char c = (char) (b & 0xFF);
            if (c == '\n') {
                String ln;
                synchronized (line) {
                    ln = line.toString();
                    line.setLength(0);
                }
                // Empty lines are dropped. Because '\r' is skipped, "\r\n" yields one line.
                if (!ln.isEmpty()) main.post(() -> listener.onLine(UsbLink.this, ln));
            } else if (c != '\r') {
                synchronized (line) {
                    // A line is capped at 128 chars. Later chars are discarded until the next
                    // '\n'.
                    if (line.length() < 128) line.append(c);
                }
            }
        }
    }

    /** Drain the send queue and write to the port. Exits when {@link #port} no longer matches (we closed). */
    private void writeLoop(UsbSerialPort p) {
        try {
            // port is rechecked only after take() returns. closeQuietly interrupts this thread to
            // wake it.
            while (port == p) {
                byte[] buf = queue.take();
                p.write(buf, WRITE_TIMEOUT_MS);
            }
        } catch (InterruptedException ignored) {
            // closing
        } catch (IOException e) {
            // A write that fails after this port was replaced or closed is not reported.
            if (port == p) lost("USB write failed: " + e.getMessage());
        }
    }

    private synchronized void lost(String msg) {
        // Both the reader error path and the writer failure path can get here. The null check
        // makes only the first one report.
        if (port == null) return; // already closed/handled
        closeQuietly();
        setState(BtState.DISCONNECTED, msg);
    }

    @Override public boolean send(byte[] frame) {
        // The queue is unbounded, so once CONNECTED, offer always accepts the frame.
        if (state != BtState.CONNECTED) return false;
        return queue.offer(frame);
    }

    @Override public int queuedFrames() { return queue.size(); }

    @Override public boolean isConnected() { return state == BtState.CONNECTED; }

    @Override public void disconnect() {
        // Posts a state only when something was open or opening, so the disconnect() inside
        // connect() stays silent.
        boolean had = port != null || state == BtState.CONNECTING;
        connecting = null;
        closeQuietly();
        if (had) setState(BtState.DISCONNECTED, "USB disconnected");
    }

    @Override public String name() { return name; }
    @Override public BtState state() { return state; }

    private void closeQuietly() {
        UsbSerialPort p = port;
        // Cleared first so writeLoop and lost() see the link as closed before teardown.
        port = null;
        queue.clear();
        if (writer != null) { writer.interrupt(); writer = null; }
        if (io != null) {
            try { io.stop(); } catch (Exception ignored) { }
            io = null;
        }
        if (p != null) {
            try { p.close(); } catch (Exception ignored) { }
        }
        UsbDeviceConnection c = connection;
        connection = null;
        if (c != null) {
            try { c.close(); } catch (Exception ignored) { }
        }
    }

    private void setState(BtState st, String msg) {
        // state changes immediately, while the listener hears about it later on the main thread.
        state = st;
        main.post(() -> listener.onState(UsbLink.this, st, msg));
    }
}

package com.pririto.robotctl.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pririto.robotctl.proto.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bluetooth Classic (SPP) link to the HC-05 on the robot.
 *
 * <p>Connection strategy: a secure RFCOMM socket on the SPP UUID is tried first,
 * then an <em>insecure</em> RFCOMM socket on the same UUID, and if that fails,
 * a reflection-created socket on RFCOMM channel 1.</p>
 *
 * <p>The read loop assembles newline-terminated text lines; the write side is a
 * queue drained by a dedicated writer thread so callers never block on the
 * socket.</p>
 */
public final class SppClient implements Link {
    private static final String TAG = "SppClient";
    /**
     * Reconnect delays are 2, 4, 8 and 16 s, then 30 s for every later attempt. A successful
     * connect resets the index.
     */
    private static final int[] BACKOFF_S = {2, 4, 8, 16, 30};

    private final Context ctx;
    private final Link.Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    private volatile BluetoothSocket socket;
    private volatile Thread writer;
    private volatile BluetoothDevice device;
    private volatile BtState state = BtState.DISCONNECTED;
    private volatile boolean autoReconnect;
    /**
     * Set by disconnect() and cleared by connect(). While set, a lost link is not reported and no
     * reconnect is scheduled.
     */
    private volatile boolean userDisconnect;
    /** The connect thread whose result counts; disconnect() and a newer connect() replace it. */
    private volatile Thread connecting;
    private int backoffIdx;

    private final Runnable reconnect = () -> {
        // A reconnect fires only if the device is still disconnected and the user has not
        // disconnected in the meantime.
        if (device != null && !userDisconnect && state == BtState.DISCONNECTED) {
            connect(device);
        }
    };

    public SppClient(Context ctx, Link.Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    public BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    /** Paired devices (there is no scanning). */
    @SuppressLint("MissingPermission")
    public List<BluetoothDevice> bondedDevices() {
        List<BluetoothDevice> out = new ArrayList<>();
        try {
            BluetoothAdapter a = adapter();
            if (a == null) return out;
            Set<BluetoothDevice> paired = a.getBondedDevices();
            if (paired != null) out.addAll(paired);
        } catch (SecurityException e) {
            Log.w(TAG, "no BLUETOOTH_CONNECT permission", e);
        }
        return out;
    }

    @SuppressLint("MissingPermission")
    public static String nameOf(BluetoothDevice d) {
        try {
            String n = d.getName();
            // Falls back to the address when the name is empty or the permission is missing.
            return (n == null || n.isEmpty()) ? d.getAddress() : n;
        } catch (SecurityException e) {
            return d.getAddress();
        }
    }

    public BtState state() { return state; }
    public boolean isConnected() { return state == BtState.CONNECTED; }
    public String name() { return device == null ? "" : nameOf(device); }

    public void setAutoReconnect(boolean on) {
        autoReconnect = on;
        if (!on) main.removeCallbacks(reconnect);
    }

    /** Queue depth for backpressure-aware callers. */
    public int queuedFrames() { return queue.size(); }

    /** Drop the outbound backlog. */
    public void clearQueue() { queue.clear(); }

    /** Queue raw bytes for the writer thread. Returns false when not connected. */
    public boolean send(byte[] frame) {
        if (state != BtState.CONNECTED) return false;
        // The queue has no capacity limit, so offer only fails when the link is not connected.
        return queue.offer(frame);
    }

    /** Connect to {@code d} (a paired device). */
    public void connect(BluetoothDevice d) {
        // A second connect during an attempt is ignored. After a disconnect() a new attempt may
        // start while the old thread still runs; only the thread in connecting installs its socket.
        if (state == BtState.CONNECTING) return;  // ignore re-entrant taps
        main.removeCallbacks(reconnect);
        userDisconnect = false;
        this.device = d;
        // Clearing socket makes the old reader and writer fail their socket == s checks and exit
        // without reporting a loss.
        closeSocket();
        setState(BtState.CONNECTING, "Connecting to " + nameOf(d) + "…");
        Thread t = new Thread(() -> doConnect(d), "bt-connect");
        t.setDaemon(true);
        connecting = t;
        t.start();
    }

    public void disconnect() {
        userDisconnect = true;
        connecting = null;
        main.removeCallbacks(reconnect);
        // The flag avoids posting a duplicate DISCONNECTED when disconnect is called repeatedly.
        boolean wasActive = socket != null || state != BtState.DISCONNECTED;
        closeSocket();
        if (wasActive) setState(BtState.DISCONNECTED, "Disconnected");
    }

    @SuppressLint("MissingPermission")
    private void doConnect(BluetoothDevice d) {
        BluetoothSocket s = null;
        Exception first = null;
        BluetoothAdapter a = adapter();
        // Stop any running discovery before connecting.
        if (a != null) {
            // Discovery slows RFCOMM connects.
            try { a.cancelDiscovery(); } catch (SecurityException ignored) {}
        }
        // 1) Secure socket on the standard SPP UUID.
        try {
            s = d.createRfcommSocketToServiceRecord(Protocol.SPP_UUID);
            s.connect();
        } catch (IOException | SecurityException ex) {
            first = ex;
            Log.w(TAG, "secure SPP failed: " + ex.getMessage());
            close(s); s = null;
            // 2) Insecure socket: no pairing/authentication handshake.
            try {
                s = d.createInsecureRfcommSocketToServiceRecord(Protocol.SPP_UUID);
                s.connect();
            } catch (IOException | SecurityException ex2) {
                Log.w(TAG, "insecure SPP failed: " + ex2.getMessage());
                close(s); s = null;
                // 3) Reflection fallback on RFCOMM channel 1.
                try {
                    Method m = d.getClass().getMethod("createRfcommSocket", int.class);
                    s = (BluetoothSocket) m.invoke(d, 1);
                    if (s == null) throw new IOException("reflection socket null");
                    s.connect();
                } catch (Exception ex3) {
                    Log.w(TAG, "fallback socket failed: " + ex3.getMessage());
                    close(s); s = null;
                }
            }
        }
        // A disconnect() or a newer connect() since this attempt began: it closes its socket and
        // reports nothing.
        if (connecting != Thread.currentThread()) { close(s); return; }
        // first is non-null here, because s can only be null after the secure attempt threw.
        if (s == null) {
            // The reported reason is the secure attempt's failure.
            setState(BtState.ERROR, "Could not connect: "
                    + (first.getMessage() == null ? "connect failed" : first.getMessage())
                    + " — is the HC-05 powered and paired?");
            // Listeners see the error text first, then the state settles at DISCONNECTED, which
            // the reconnect runnable requires.
            setState(BtState.DISCONNECTED, "Not connected");
            scheduleReconnect();
            return;
        }
        // socket is set before the threads start, so their socket == s checks hold from the first
        // read.
        socket = s;
        backoffIdx = 0;
        queue.clear();
        final BluetoothSocket ok = s;
        Thread reader = new Thread(() -> readLoop(ok), "bt-reader");
        reader.setDaemon(true);
        reader.start();
        writer = new Thread(() -> writeLoop(ok), "bt-writer");
        writer.setDaemon(true);
        writer.start();
        // CONNECTED comes last, so send() accepts frames only once the writer exists.
        setState(BtState.CONNECTED, "Connected to " + nameOf(d));
    }

    /** Read stream, assemble newline-terminated ASCII lines back to the listener. */
    private void readLoop(BluetoothSocket s) {
        byte[] buf = new byte[256];
        StringBuilder line = new StringBuilder();
        try {
            InputStream in = s.getInputStream();
            while (socket == s) {
                int n = in.read(buf);
                if (n < 0) throw new IOException("stream closed");
                for (int i = 0; i < n; i++) {
                    // Masking maps each byte to a char in 0..255, one char per byte.
                    char c = (char) (buf[i] & 0xFF);
                    if (c == '\n') {
                        final String ln = line.toString();
                        line.setLength(0);
                        // Empty lines, including the second half of a CRLF, are dropped.
                        if (!ln.isEmpty()) main.post(() -> listener.onLine(SppClient.this, ln));
                    } else if (c != '\r' && line.length() < 128) {
                        line.append(c);
                    }
                }
            }
        } catch (IOException ex) {
            // disconnect() closes the socket, which makes read throw. This check keeps that close
            // from being reported as a loss.
            if (socket == s) {
                lost(s, "Link lost: " + ex.getMessage());
            }
        }
    }

    /** Drain the outbound queue; blocks here so callers never stall on the socket. */
    private void writeLoop(BluetoothSocket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (socket == s) {
                byte[] f = queue.take();
                out.write(f);
                out.flush();
            }
        } catch (InterruptedException ie) {
            // interrupted: the writer ends
        } catch (IOException ex) {
            if (socket == s) {
                lost(s, "Link lost: " + ex.getMessage());
            }
        }
    }

    /**
     * Synchronized so that a reader and a writer failing together report and reconnect only once.
     */
    private synchronized void lost(BluetoothSocket s, String why) {
        if (socket != s) return;  // already replaced (stale loop waking up)
        closeSocket();
        if (userDisconnect) return;
        setState(BtState.DISCONNECTED, why);
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        if (!autoReconnect || userDisconnect || device == null) return;
        // The index is clamped, so delays stay at 30 s after the table runs out.
        int idx = Math.min(backoffIdx, BACKOFF_S.length - 1);
        int delay = BACKOFF_S[idx];
        backoffIdx++;
        main.removeCallbacks(reconnect);
        main.postDelayed(reconnect, delay * 1000L);
        setState(BtState.DISCONNECTED, "Reconnecting in " + delay + " s…");
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        socket = null;
        // Unsent frames are discarded along with the socket. The writer is woken from take(), so
        // it cannot steal the next link's first frame.
        queue.clear();
        if (writer != null) writer.interrupt();
        close(s);
    }

    private static void close(BluetoothSocket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }

    private void setState(BtState st, String msg) {
        // state changes immediately for send() and the guards. Listeners are told later, in order,
        // on the main thread.
        state = st;
        main.post(() -> listener.onState(SppClient.this, st, msg));
    }
}

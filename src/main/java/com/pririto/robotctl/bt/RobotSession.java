package com.pririto.robotctl.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.motion.Calibration;
import com.pririto.robotctl.motion.ClipPlayer;
import com.pririto.robotctl.proto.Protocol;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The robot session. Owns the active {@link Link}
 * (Bluetooth {@link SppClient} or USB {@link UsbLink}), the handshake state,
 * and the target-coalescing scheduler.
 *
 * <h3>Coalescing</h3>
 * Every slider drag or joint update sets a per-channel target here;
 * a repeating tick flushes the pending targets either as one binary pose frame
 * (more than four channels) or ASCII moves (few), and waits while the link's
 * queue is not empty. Playback bypasses the coalescer entirely
 * ({@link #sendPoseFrame} while {@link #setPlaybackOwner} is set).
 *
 * <h3>Thread model</h3>
 * Setters may be called from different threads; they write under one lock and
 * {@link #bump()} a version that the UI observes to mirror state. A single
 * repeating handler on its own thread drains to the link.
 */
public final class RobotSession implements Link.Listener {

    /**
     * Every channel index is bounded by this. Indices outside 0..31 are silently skipped by
     * setRaw, syncCalibration, home and sendPoseFrame.
     */
    private static final int MAX_CH = 32;
    private static final int TICK_MS = 50;               // 20 Hz coalescer
    private static final int HELLO_ATTEMPTS = 3;
    private static final int HELLO_TIMEOUT_MS = 2000;

    // Connection lifecycle + state mirror (observed by the UI; main thread).
    public final MutableLiveData<BtState> state = new MutableLiveData<>(BtState.DISCONNECTED);
    public final MutableLiveData<String> status = new MutableLiveData<>("Not connected");
    public final MutableLiveData<Protocol.Hello> hello = new MutableLiveData<>(null);
    public final MutableLiveData<Protocol.Config> config = new MutableLiveData<>(null);
    public final MutableLiveData<Boolean> ready = new MutableLiveData<>(false);
    public final MutableLiveData<String> lastLine = new MutableLiveData<>("");
    /** Bumped whenever targets change, so UI widgets can mirror them. */
    public final MutableLiveData<Long> targetsVersion = new MutableLiveData<>(0L);

    private final SppClient spp;
    private final UsbLink usb;
    /**
     * Volatile because flush() reads it on the tx thread while connect calls swap it. Methods copy
     * it to a local so the check and the use see the same link.
     */
    private volatile Link active;
    private ClipPlayer player;
    /**
     * Read by flush() on the tx thread.
     */
    private volatile boolean playbackOwner;
    /**
     * Always a private copy, so a caller cannot change the session's profile through a reference
     * it kept. Only setSpeed edits it in place.
     */
    private Profile profile;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler tx;
    private final Object lock = new Object();
    // Pending targets (the coalescer's input). Guarded by lock.
    private final int[] target = new int[MAX_CH];
    /**
     * dirty means the target still has to be sent. known means target[] holds a real value;
     * without it, target() falls back to the profile center.
     */
    private final boolean[] dirty = new boolean[MAX_CH];
    // Whether target[] holds a known value for the channel.
    private final boolean[] known = new boolean[MAX_CH];
    /**
     * Only touched from main-thread callbacks: onState and the helloTimeout posted on the main
     * handler.
     */
    private int helloAttempts;
    private final Runnable helloTimeout = this::helloTimedOut;

    public RobotSession(Context ctx, Profile profile) {
        this.profile = profile.copy();
        spp = new SppClient(ctx, this);
        usb = new UsbLink(this);
        // Bluetooth is the default, so active is never null.
        active = spp;
        HandlerThread ht = new HandlerThread("robot-tx");
        ht.start();
        tx = new Handler(ht.getLooper());
        // tick() re-posts itself, so this single post keeps the 20 Hz loop running for the whole
        // session.
        tx.postDelayed(this::tick, TICK_MS);
    }

    // ---- wiring -------------------------------------------------------------

    public void setPlayer(ClipPlayer p) { this.player = p; }
    public ClipPlayer player() { return player; }

    public Profile profile() { return profile.copy(); }

    /** Replace the profile (applies range/calibration changes live; no reflash). */
    public void setProfile(Profile p) {
        this.profile = p.copy();
        // Pending moves were clamped against the old ranges, so they are dropped. Known targets
        // are kept for the UI.
        synchronized (lock) { Arrays.fill(dirty, false); }
        // When not connected, the new calibration goes out after the next hello instead.
        if (isConnected()) syncCalibration();
        bump();
    }

    // ---- connection ---------------------------------------------------------

    public boolean isConnected() {
        Link l = active;
        return l != null && l.isConnected();
    }
    /** Whether the link currently in use is the USB one. */
    public boolean isUsb() { return active == usb; }
    public String linkName() { Link l = active; return l == null ? "" : l.name(); }
    public boolean send(byte[] frame) { Link l = active; return l != null && l.send(frame); }
    public int queued() { Link l = active; return l == null ? 0 : l.queuedFrames(); }

    public void connect(BluetoothDevice device) {
        if (active == usb) usb.disconnect();    // one link at a time: Bluetooth takes over
        active = spp;
        spp.connect(device);
    }

    /** Take over the session with the USB link. */
    public void connectUsb(UsbManager manager,
                           UsbSerialDriver driver,
                           int baud) {
        // Bluetooth is dropped whether connected, still CONNECTING or waiting to reconnect, so no
        // attempt finishes and stays connected behind the USB link.
        if (active == spp) spp.disconnect();
        active = usb;
        usb.connect(manager, driver, baud);
    }

    /** Drop whatever link is active. */
    public void disconnect() {
        Link l = active;
        if (l != null) l.disconnect();
    }

    /** Disconnect the USB link if it is the active one. Leaves Bluetooth alone. */
    public void releaseUsb() {
        if (active == usb) usb.disconnect();
    }

    public void setAutoReconnect(boolean on) { spp.setAutoReconnect(on); }

    public List<BluetoothDevice> bondedDevices() {
        return spp.bondedDevices();
    }

    @Override
    public void onState(Link link, BtState st, String msg) {
        // Callbacks arrive on the main thread, so comparing against active here is enough to drop
        // events from a link that was switched away from.
        if (link != active) return;  // stale callback from a link we replaced
        state.setValue(st);
        status.setValue(msg);
        if (st == BtState.CONNECTED) {
            hello.setValue(null);
            config.setValue(null);
            ready.setValue(false);
            synchronized (lock) {
                // A freshly connected firmware has its own pose. Old targets must not be flushed
                // to it, and target() reports centers until something is set.
                Arrays.fill(dirty, false);
                Arrays.fill(known, false);
            }
            helloAttempts = 0;
            sendHello();
        } else {
            // Every non-connected state cancels the hello retries and stops playback, so no clip
            // keeps sending into a dead link.
            main.removeCallbacks(helloTimeout);
            ready.setValue(false);
            hello.setValue(null);
            config.setValue(null);
            if (player != null) player.stop();
        }
    }

    @Override
    public void onLine(Link link, String line) {
        if (link != active) return;
        lastLine.setValue(line);
        Protocol.Hello hi = Protocol.parseHello(line);
        if (hi != null) {
            main.removeCallbacks(helloTimeout);
            hello.setValue(hi);
            int maxIdx = profile.maxLogicalIndex();
            // Example: a highest logical index of 15 needs at least 16 firmware channels. On a
            // mismatch only the status changes; the session still becomes ready.
            if (maxIdx + 1 > hi.channels) {
                status.setValue("Connected — firmware has " + hi.channels
                        + " channels but the profile uses index " + maxIdx
                        + ". Set the firmware to " + profile.boards
                        + " boards (Setup → Flash over USB → Send link settings).");
            } else {
                status.setValue("Connected" + (link == usb ? " over USB" : "")
                        + " · " + hi);
            }
            // Push the profile's calibration to the firmware.
            syncCalibration();
            send(Protocol.configQuery());
            ready.setValue(true);
            return;
        }
        Protocol.Config cfg = Protocol.parseConfig(line);
        if (cfg != null) config.setValue(cfg);
    }

    private void sendHello() {
        send(Protocol.query());
        // Removing first keeps at most one timeout pending.
        main.removeCallbacks(helloTimeout);
        main.postDelayed(helloTimeout, HELLO_TIMEOUT_MS);
    }

    private void helloTimedOut() {
        // A late timeout after a disconnect, or after a hello already arrived, does nothing.
        if (!isConnected() || Boolean.TRUE.equals(ready.getValue())) return;
        // With 3 attempts, queries go out at 0, 2 and 4 s, and the session gives up about 6 s
        // after connecting.
        if (++helloAttempts < HELLO_ATTEMPTS) {
            status.setValue("Connected — waiting for the firmware (attempt "
                    + (helloAttempts + 1) + ")…");
            sendHello();
        } else {
            status.setValue("Connected " + (isUsb() ? "over USB" : "over Bluetooth")
                    + ", but the firmware did not answer '?' (tap to read all). Check: "
                    + "the robot sketch is flashed; "
                    + (isUsb() ? "the cable carries data (not charge-only). "
                    : "HC-05 TXD→D10 and RXD←D11 (swapped wires = this exact symptom); "
                    + "the HC-05 serial baud is 9600 — used modules are often "
                    + "AT-set to 38400/115200; match it in Setup → link settings + "
                    + "Send link settings over USB. ")
                    + "Controls are enabled anyway.");
            // Even without a hello, calibration is pushed and the controls are enabled.
            syncCalibration();
            ready.setValue(true);
        }
    }

    /** Push pulse limits + angle limits + centers + speed to the firmware. */
    public void syncCalibration() {
        if (!isConnected()) return;
        // TreeMaps hand channels to Protocol in ascending index order.
        TreeMap<Integer, int[]> pulses = new TreeMap<>();
        TreeMap<Integer, int[]> limits = new TreeMap<>();
        TreeMap<Integer, Integer> centers = new TreeMap<>();
        for (ChannelMap m : profile.joints) {
            int idx = m.logicalIndex();
            if (idx < 0 || idx >= MAX_CH) continue;
            pulses.put(idx, new int[]{m.servo().minUs, m.servo().maxUs});
            limits.put(idx, new int[]{m.minDeg, m.maxDeg});
            centers.put(idx, m.centerDeg);
        }
        for (byte[] f : Protocol.pulses(pulses)) send(f);
        for (byte[] f : Protocol.limits(limits)) send(f);
        for (byte[] f : Protocol.centers(centers)) send(f);
        send(Protocol.speed(profile.speedDegPerSec));
    }

    /** Open a channel's full 0..180 range and set speed 0, without touching the
     *  saved profile. */
    public void unlockForCalibration(int logicalIndex) {
        // The saved profile is untouched. syncCalibration() restores the limits, and setSpeed or
        // setPlaybackOwner(false) restores the speed.
        TreeMap<Integer, int[]> lim = new TreeMap<>();
        lim.put(logicalIndex, new int[]{0, 180});
        for (byte[] f : Protocol.limits(lim)) send(f);
        send(Protocol.speed(0));
    }

    // ============ pose model & coalesced targets ============

    /** Pending (or live) target for a named component. */
    public int target(String component) {
        ChannelMap m = profile.find(component);
        // An unknown component reports 90, the middle of 0..180.
        if (m == null) return 90;
        int idx = m.logicalIndex();
        synchronized (lock) {
            if (idx >= 0 && idx < MAX_CH && known[idx]) return target[idx];
        }
        return m.centerDeg;
    }

    /** Set a named component to an angle, clamped to its range. */
    public void setJoint(String component, int degrees) {
        ChannelMap m = profile.find(component);
        if (m == null) return;
        // minDeg may be greater than maxDeg, so the bounds are ordered before clamping.
        int lo = Math.min(m.minDeg, m.maxDeg);
        int hi = Math.max(m.minDeg, m.maxDeg);
        setRaw(m.logicalIndex(), Calibration.clamp(degrees, lo, hi));
    }

    /** Set a physical channel directly (clamped to 0..180). */
    public void setRaw(int channel, int deg) {
        if (channel < 0 || channel >= MAX_CH) return;
        synchronized (lock) {
            // Clamped again to 0..180 even after setJoint's range clamp. The UI is not bumped
            // here; callers bump.
            target[channel] = Protocol.clampDeg(deg);
            dirty[channel] = true;
            known[channel] = true;
        }
        // Coalesced: the repeating tick sends it.
    }

    /** Apply a full pose map (e.g. a pose button). */
    public void goToPose(Map<String, Integer> poseByComponent) {
        for (Map.Entry<String, Integer> e : poseByComponent.entrySet()) {
            setJoint(e.getKey(), e.getValue());
        }
        // One bump for the whole pose, not one per joint.
        bump();
    }

    public void home()   { if (player != null) player.stop();
                           send(Protocol.home());
                           synchronized (lock) {
                               for (ChannelMap m : profile.joints) {
                                   int idx = m.logicalIndex();
                                   if (idx >= 0 && idx < MAX_CH) {
                                       // The firmware homes itself. Targets are mirrored with
                                       // dirty cleared so the coalescer does not send the centers
                                       // a second time.
                                       target[idx] = m.centerDeg;
                                       known[idx] = true;
                                       dirty[idx] = false;
                                   }
                               }
                           }
                           bump(); }
    public void relax()  { if (player != null) player.stop(); send(Protocol.relax()); }
    public void stop()   { if (player != null) player.stop(); send(Protocol.stop()); }

    public void setSpeed(int deg_per_s) {
        // Negative speeds become 0.
        profile.speedDegPerSec = Math.max(0, deg_per_s);
        send(Protocol.speed(profile.speedDegPerSec));
    }

    public void query() { send(Protocol.query()); send(Protocol.configQuery()); }

    // ============ playback ============

    /** Send a pose frame to the peer and mirror it into the targets (so joysticks
     *  and sliders follow). {@code pose} is a per-channel array with 255 meaning
     *  "leave". */
    public void sendPoseFrame(int[] pose) {
        synchronized (lock) {
            for (int i = 0; i < pose.length && i < MAX_CH; i++) {
                // 255 leaves the channel alone. Other values are mirrored without clamping.
                if (pose[i] == Protocol.SKIP) continue;
                target[i] = pose[i];
                known[i] = true;
                // Cleared so the coalescer does not re-send what this frame already carries.
                dirty[i] = false;
            }
        }
        send(Protocol.binaryPose(pose));
    }

    /** ClipPlayer takes over pose emission; while it does, the coalescer stays out. */
    public void setPlaybackOwner(boolean owner) {
        playbackOwner = owner;
        // Playback releasing control puts the profile speed back on the firmware.
        if (!owner) send(Protocol.speed(profile.speedDegPerSec));  // restore user speed
    }

    /** Bump the version so the UI re-mirrors targets into its widgets. */
    public void bump() {
        Long v = targetsVersion.getValue();
        // postValue allows calls from any thread. The UI receives the new version on the main
        // thread.
        targetsVersion.postValue(v == null ? 1L : v + 1);
    }

    // ============ the coalescing scheduler (20 Hz) ============

    private void tick() {
        try {
            // The finally keeps the loop alive even if flush() throws.
            flush();
        } finally {
            tx.postDelayed(this::tick, TICK_MS);
        }
    }

    private void flush() {
        if (!isConnected() || playbackOwner) return;
        // Dirty flags stay set while frames are queued, so repeated drags collapse into the latest
        // value once the queue drains.
        if (queued() > 0) return;  // backpressure: wait until the queue drains
        TreeMap<Integer, Integer> pending = new TreeMap<>();
        int top = -1;
        synchronized (lock) {
            for (int i = 0; i < MAX_CH; i++) {
                if (dirty[i]) {
                    pending.put(i, target[i]);
                    dirty[i] = false;
                    // The loop runs upward, so top ends as the highest dirty index.
                    top = i;
                }
            }
        }
        if (pending.isEmpty()) return;
        // Up to 4 channels go as ASCII moves. Five or more use one binary frame.
        if (pending.size() <= 4) {
            // Few channels → ASCII moves.
            for (byte[] f : Protocol.move(pending)) send(f);
        } else {
            // Many channels → one coalesced binary frame. Absent channels are 255 (hold).
            int[] pose = new int[top + 1];
            Arrays.fill(pose, Protocol.SKIP);
            for (Map.Entry<Integer, Integer> e : pending.entrySet()) {
                pose[e.getKey()] = e.getValue();
            }
            send(Protocol.binaryPose(pose));
        }
    }
}

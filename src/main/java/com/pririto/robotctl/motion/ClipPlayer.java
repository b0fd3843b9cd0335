/*
 * Streams a clip to the robot as pose frames from a dedicated handler thread that ticks about
 * every 50 ms. play and stop post their work to that thread, so the clip, timing and frame count
 * change only there. Each tick advances playback time by measured elapsed time times the speed
 * factor, samples the clip through ClipSampler, maps joints to servo degrees with Calibration and
 * sends the frame, with progress snapshots posted to the main thread.
 */
package com.pririto.robotctl.motion;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.proto.Protocol;

import java.util.Arrays;
import java.util.Map;

/**
 * Plays a Clip by streaming sampled poses as pose frames (playback owns the session while active).
 * Runs a Handler/postDelayed loop on its own thread at ~20 fps.
 */
public final class ClipPlayer {
    public static final class Progress {
        public final Clip clip; public final double t; public final boolean playing;
        Progress(Clip c, double t, boolean p) { clip = c; this.t = t; playing = p; }
    }

    public final MutableLiveData<Progress> progress = new MutableLiveData<>(new Progress(null, 0, false));

    private final RobotSession session;
    private final Handler main = new Handler(Looper.getMainLooper());     // LiveData updates only
    private final Handler workerHandler;                                  // owned tick loop

    private Clip clip; private double playbackTime; private double speedMul = 1; private boolean loop;
    /**
     * Volatile because isPlaying reads it from other threads while the worker thread writes it.
     */
    private volatile boolean playing;
    private long lastNs;
    private int frames;

    private static final int TICK_MS = 50; // ~20 fps

    public ClipPlayer(RobotSession session) {
        this.session = session;
        HandlerThread t = new HandlerThread("clip-player"); t.start();
        this.workerHandler = new Handler(t.getLooper());
    }

    public boolean isPlaying() { return playing; }
    public Clip current() { return clip; }

    /**
     * A speed of zero or less falls back to 1, and a null loopOverride uses the clip's own loop
     * flag.
     */
    public void play(Clip c, double speed, Boolean loopOverride) {
        workerHandler.post(() -> {
            clip = c.copy();
            speedMul = speed <= 0 ? 1 : speed;
            loop = loopOverride != null ? loopOverride : c.loop;
            clip.loop = loop; // the sampler wraps at the seam only when playback loops
            playbackTime = 0; frames = 0; lastNs = System.nanoTime(); playing = true;
            session.setPlaybackOwner(true);
            session.send(Protocol.speed(0)); // motion speed 0
            // Clearing any pending tick first keeps a replay from running two tick loops at once.
            workerHandler.removeCallbacks(tick);
            workerHandler.post(tick);
            publish();
        });
    }

    public void stop() {
        workerHandler.post(() -> {
            // Stopping an idle player does nothing, so playback ownership of the session is
            // released only once.
            if (!playing) return;
            playing = false;
            workerHandler.removeCallbacks(tick);
            session.setPlaybackOwner(false);
            session.bump();
            publish();
        });
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing || clip == null) return;
            long now = System.nanoTime();
            // Elapsed time is measured rather than assumed, so a late tick still advances
            // correctly: 75 ms at speed 2 adds 0.15 s.
            double dt = (now - lastNs) / 1e9; lastNs = now;
            playbackTime += dt * speedMul;
            boolean ended = false;
            if (!loop && playbackTime >= clip.duration) { playbackTime = clip.duration; ended = true; }

            if (session.queued() == 0 || ended) { // only when the queue is drained, or the final frame
                session.sendPoseFrame(frame(clip, playbackTime));
                frames++;
            }
            if (frames % 4 == 0 || ended) publish();
            if (ended) { playing = false; session.setPlaybackOwner(false); session.bump(); publish(); return; }
            workerHandler.postDelayed(this, TICK_MS);
        }
    };

    /** Sampled pose frame: one servo angle per logical index (0xFF where unset), 1..32 entries. */
    int[] frame(Clip c, double t) {
        Profile p = session.profile();
        Map<String, Double> pose = ClipSampler.sample(c, t);
        // One entry per logical index up to the highest mapped one, capped at the binary channel
        // limit; a highest index of 5 gives 6 entries.
        int size = Math.max(1, Math.min(Protocol.MAX_BINARY_CHANNELS, p.maxLogicalIndex() + 1));
        int[] f = new int[size]; Arrays.fill(f, Protocol.SKIP);
        for (ChannelMap m : p.joints) {
            int idx = m.logicalIndex();
            if (idx < 0 || idx >= size) continue;
            Double deg = pose.get(m.jointId);
            // A joint absent from the sampled pose gets pose angle 0, which maps to its calibrated
            // center within its limits.
            f[idx] = Calibration.servoDeg(m, deg == null ? 0.0 : deg);
        }
        return f;
    }

    private void publish() {
        Progress p = new Progress(clip, playbackTime, playing);
        // The snapshot is taken on the worker thread; setValue runs on the main looper as LiveData
        // requires.
        main.post(() -> progress.setValue(p));
    }
}

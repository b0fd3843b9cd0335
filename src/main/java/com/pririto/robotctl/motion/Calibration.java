package com.pririto.robotctl.motion;

import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.ServoSpec;

public final class Calibration {
    private Calibration() {}

    /** Pose degrees → physical servo degrees (0–180, 90 = center). */
    public static int servoDeg(ChannelMap c, double deg) {
        // Example: centerDeg 90 with invert set maps pose 30 to servo 60.
        double d = c.centerDeg + (c.invert ? -1 : 1) * deg;
        d = Math.min(c.maxDeg, Math.max(c.minDeg, d));
        // Channel limits apply first, then the physical 0–180 range, so limits set outside it
        // still give a valid angle.
        return (int) Math.round(Math.min(180, Math.max(0, d)));
    }

    /** Physical servo degrees → pose degrees (inverse of servoDeg). */
    public static double poseDeg(ChannelMap c, int sDeg) {
        // Clamping in servoDeg is not undone, so clamped angles do not round-trip.
        return (c.invert ? -1 : 1) * (sDeg - c.centerDeg);
    }

    /** Microseconds for a servo angle given an explicit travel range. */
    public static int usForDeg(int minUs, int maxUs, int travelDeg, double deg) {
        double d = Math.min(travelDeg, Math.max(0, deg));
        // Example: 500–2500 µs over 180° at 90° gives 1500 µs.
        return (int) Math.round(minUs + (d / travelDeg) * (maxUs - minUs));
    }

    /** Servo microseconds from a ServoSpec. */
    public static int usForDeg(ServoSpec s, double deg) {
        return usForDeg(s.minUs, s.maxUs, s.travelDeg, deg);
    }

    public static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}

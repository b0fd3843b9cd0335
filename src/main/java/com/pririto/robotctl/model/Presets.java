/*
 * Builds a fixed library of preset clips once, in the static initializer, from key data written in
 * radians. The helper k turns each jointId/radian pair into a degree entry of a sparse key, clip
 * wraps those keys in a Clip marked as a preset, and the finished list is exposed read-only for
 * lookup by id.
 */
package com.pririto.robotctl.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Built-in animation library. Each key stores joint degrees RELATIVE TO
 * CENTER. These are preset clips.
 */
public final class Presets {

    public static final List<Clip> ALL;

    /**
     * Factor from radians to degrees; for example, 1.9 rad in the wave becomes about 108.9
     * degrees.
     */
    private static final double DEG = 180.0 / Math.PI;

    /** Builds a key from jointId/radians pairs, stored as degrees relative to center. */
    private static Clip.Key k(double t, Object... jr) {
        Clip.Key key = new Clip.Key(t);
        // Reads the arguments in pairs, and a trailing unpaired argument is skipped because i + 1
        // must be in range; k(t) with no pairs yields a key with an empty pose.
        for (int i = 0; i + 1 < jr.length; i += 2) {
            // Each pair must be a String followed by a Number, or the casts throw
            // ClassCastException.
            key.pose.put((String) jr[i], ((Number) jr[i + 1]).doubleValue() * DEG);
        }
        return key;
    }

    private static Clip clip(String id, String name, double dur, boolean loop, Clip.Key... ks) {
        Clip c = new Clip(id, name);
        c.preset = true;
        c.duration = dur;
        c.loop = loop;
        // Keys stay in the order given and are not sorted here; sortedKeys orders them by time.
        java.util.Collections.addAll(c.keys, ks);
        return c;
    }

    static {
        // Joint values are given in radians and converted to degrees by k()
        Clip wave = clip("preset-wave", "Wave", 2.0, true,
            k(0.0, "shRz", 1.9, "elR", -0.5, "headY", 0.15),
            k(0.5, "shRz", 1.9, "elR", -1.1, "headY", 0.15),
            k(1.0, "shRz", 1.9, "elR", -0.4, "headY", -0.1),
            k(1.5, "shRz", 1.9, "elR", -1.1, "headY", 0.15));
        // Bow and squat begin and end with keys that pose no joints, placed at 0 s and shortly
        // before the clip's duration.
        Clip bow = clip("preset-bow", "Bow", 3.0, true,
            k(0.0),
            k(1.0, "spineX", 0.3, "headX", 0.35, "shRx", 0.15, "shLx", 0.15),
            k(2.0, "spineX", 0.3, "headX", 0.35, "shRx", 0.15, "shLx", 0.15),
            k(2.8));
        Clip squat = clip("preset-squat", "Squat", 2.5, true,
            k(0.0),
            k(1.0, "hipRx", -1.0, "hipLx", -1.0, "knR", 1.5, "knL", 1.5,
                "ankR", 0.45, "ankL", 0.45, "shRx", -0.7, "shLx", -0.7),
            k(2.2));
        // Keys fall every 0.3 s across the 1.2 s loop, with the right-leg and left-leg values
        // swapping between the 0.0/0.3 keys and the 0.6/0.9 keys.
        Clip walk = clip("preset-walk", "Walk in place", 1.2, true,
            k(0.0, "hipRx", -0.45, "knR", 0.7, "ankR", 0.2, "hipLx", 0.15,
                "shRx", 0.35, "shLx", -0.35, "elR", -0.25, "elL", -0.25),
            k(0.3, "hipRx", -0.1, "knR", 0.2, "hipLx", 0.05,
                "shRx", 0.1, "shLx", -0.1, "elR", -0.25, "elL", -0.25),
            k(0.6, "hipLx", -0.45, "knL", 0.7, "ankL", 0.2, "hipRx", 0.15,
                "shLx", 0.35, "shRx", -0.35, "elR", -0.25, "elL", -0.25),
            k(0.9, "hipLx", -0.1, "knL", 0.2, "hipRx", 0.05,
                "shLx", 0.1, "shRx", -0.1, "elR", -0.25, "elL", -0.25));
        // Look around: head yaw/pitch sweep.
        Clip look = clip("preset-look", "Look around", 4.0, true,
            k(0.0, "headY", 0.0),
            k(1.0, "headY", 0.9, "headX", 0.1),
            k(2.0, "headY", 0.0),
            k(3.0, "headY", -0.9, "headX", -0.15));

        // Callers cannot add or remove entries, but the Clip objects and their key lists remain
        // mutable and shared.
        ALL = Collections.unmodifiableList(new ArrayList<>(List.of(wave, bow, squat, walk, look)));
    }

    private Presets() {}

    public static Clip byId(String id) {
        // Scans the list in order and returns the shared instance, not a copy; an unknown or null
        // id returns null, because equals on a null argument is false.
        for (Clip c : ALL) if (c.id.equals(id)) return c;
        return null;
    }
}

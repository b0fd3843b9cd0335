package com.pririto.robotctl.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A keyframed animation: a list of poses at timestamps (0..{@link #duration}).
 * Keys are stored sparsely — each holds only the joints it poses; values are
 * degrees RELATIVE TO CENTER.
 */
public final class Clip {
    public String id;
    public String name;
    public double duration = 2.0;
    public boolean loop = true;
    public boolean preset; // built-in clip
    public final List<Key> keys = new ArrayList<>();

    public Clip() {}
    public Clip(String id, String name) { this.id = id; this.name = name; }

    public static String newId() { return "c-" + Long.toString(System.currentTimeMillis(), 36); }

    /** Snapshot key: timestamp (s) + {jointId → deg relative to center}. */
    public static final class Key {
        public double t;
        public final Map<String, Double> pose = new LinkedHashMap<>();
        public Key() {}
        public Key(double t) { this.t = t; }
        /**
         * Copies the pose map, so editing the new key leaves this one unchanged.
         */
        public Key withTime(double t) {
            Key k = new Key(t);
            k.pose.putAll(pose);
            return k;
        }
    }

    /** Keys sorted by timestamp. */
    public List<Key> sortedKeys() {
        // Sorts a copy and leaves keys in insertion order. List.sort is stable, so keys with equal
        // times keep their relative order.
        List<Key> s = new ArrayList<>(keys);
        s.sort(Comparator.comparingDouble(k -> k.t));
        return s;
    }

    /** Union of joint ids referenced by any key, in first-seen order. */
    public Set<String> joints() {
        Set<String> s = new LinkedHashSet<>();
        for (Key k : keys) s.addAll(k.pose.keySet());
        return s;
    }

    public Clip copy() {
        Clip c = new Clip(id, name);
        c.preset = preset;
        c.duration = duration;
        c.loop = loop;
        // Each key is rebuilt, so the copy shares no pose maps with this clip.
        for (Key k : keys) c.keys.add(k.withTime(k.t));
        return c;
    }
}

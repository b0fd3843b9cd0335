package com.pririto.robotctl.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A robot profile: how many boards, channel bindings, motion speed and
 *  Bluetooth link settings. */
public final class Profile {
    public String name = "My robot";
    /** Motion speed hint for animations (deg/s). */
    public int speedDegPerSec = 120;
    /** Bluetooth link baud rate. */
    public int btBaud = 9600;
    /** Bluetooth UART pins. */
    public int btRx = 10;
    public int btTx = 11;
    /** Board count. 16 ch/board. */
    public int boards = 1;
    public final List<ChannelMap> joints = new ArrayList<>();
    public Profile() {}

    /**
     * v17 adds spineX as the 17th joint. Index 16 falls on board 1, which is why boards is 2.
     */
    public static Profile robotMaker(boolean v17) {
        Profile p = new Profile();
        p.name = v17 ? "Robot Maker 17 (2 boards)" : "Robot Maker 16";
        p.boards = v17 ? 2 : 1;
        int idx = 0;
        for (JointDef d : JointDefs.active(v17)) {
            p.joints.add(ChannelMap.fromJoint(d, idx, ServoSpec.DEFAULT_ID));
            idx++;
        }
        return p;
    }

    /** Generic N-servo profile, servos named "Servo 1".."Servo N".
     *  Capped at two 16-channel boards' worth of joints. */
    public static Profile custom(int count) {
        // Clamps to 1..32: 0 gives 1, 40 gives 32, and 17 or more needs two boards.
        int n = Math.max(1, Math.min(32, count));
        Profile p = new Profile();
        p.name = "Custom " + n;
        p.boards = n > 16 ? 2 : 1;
        for (int i = 0; i < n; i++) p.joints.add(ChannelMap.custom(i));
        return p;
    }

    public ChannelMap find(String jointId) {
        for (ChannelMap m : joints) if (m.jointId.equals(jointId)) return m;
        return null;
    }

    /** The binding that addresses the given logical slot, or null. */
    public ChannelMap findByIndex(int logicalIndex) {
        for (ChannelMap m : joints) if (m.logicalIndex() == logicalIndex) return m;
        return null;
    }

    /** jointId -> its addressed logical slot, or -1. */
    public int indexOf(String jointId) {
        ChannelMap m = find(jointId);
        return m == null ? -1 : m.logicalIndex();
    }

    /** Addressable channels: boards * 16. */
    public int channelCount() { return Math.max(1, boards) * 16; }

    /**
     * Returns -1 when no joints are bound.
     */
    public int maxLogicalIndex() {
        int max = -1;
        for (ChannelMap m : joints) max = Math.max(max, m.logicalIndex());
        return max;
    }

    public List<String> groups() {
        Set<String> g = new LinkedHashSet<>();
        // First-seen order; a null group is shown as "Custom".
        for (ChannelMap j : joints) g.add(j.group == null ? "Custom" : j.group);
        return new ArrayList<>(g);
    }

    /** First unused ch<N> id (stable, non-conflicting for new servos). */
    public String freeJointId() {
        // Only ch0..ch63 are tried; if all are taken, the id falls back to "j" plus the current
        // time in milliseconds.
        for (int i = 0; i < 64; i++) {
            String id = "ch" + i;
            if (find(id) == null) return id;
        }
        return "j" + System.currentTimeMillis();
    }

    /** First free slot, filling holes; -1 when every slot is bound. */
    public int freeLogicalIndex() {
        // Scans slots from 0, so a gap left by a removed binding is reused before higher slots.
        for (int i = 0; i < channelCount(); i++) {
            if (findByIndex(i) == null) return i;
        }
        return -1;
    }

    /**
     * Deep copy: each ChannelMap is copied, so edits to the copy leave this profile unchanged.
     */
    public Profile copy() {
        Profile p = new Profile();
        p.name = name; p.speedDegPerSec = speedDegPerSec;
        p.btBaud = btBaud; p.btRx = btRx; p.btTx = btTx; p.boards = boards;
        for (ChannelMap j : joints) p.joints.add(j.copy());
        return p;
    }
}

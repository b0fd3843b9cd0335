package com.pririto.robotctl.model;

/**
 * Maps one joint to a physical controller output. Joint poses are stored as
 * degrees RELATIVE TO CENTER (0 = the channel's center, ± range).
 * {@link #servoId} selects the hardware envelope ({@link ServoSpec}).
 */
public final class ChannelMap {
    public String jointId;
    public String label;
    public String group = "Custom";
    public char side = 'C';
    public int board;      // board 0..
    public int channel;    // 0..15 on that board
    public int centerDeg = 90;
    public int minDeg = 0, maxDeg = 180;
    public boolean invert;
    /** Hardware servo model id. Unknown ids resolve via {@link #servo()}. */
    public String servoId = ServoSpec.DEFAULT_ID;
    /** Relative-to-center pose range: 0 = center, pMin..pMax degrees. */
    public int poseMin = -90, poseMax = 90;

    /** Flat channel number across all boards: board 0 = 0..15, board 1 = 16..31, … */
    public int logicalIndex() { return board * 16 + channel; }

    /** Resolve the servo hardware envelope, falling back to MG996R for an
     *  unknown servo id. */
    public ServoSpec servo() { return ServoSpec.byId(servoId); }

    /**
     * Field-by-field copy; any new field must be added here or copies will drop it.
     */
    public ChannelMap copy() {
        ChannelMap c = new ChannelMap();
        c.jointId = jointId; c.label = label; c.group = group; c.side = side;
        c.board = board; c.channel = channel;
        c.centerDeg = centerDeg; c.minDeg = minDeg; c.maxDeg = maxDeg;
        c.invert = invert; c.servoId = servoId;
        c.poseMin = poseMin; c.poseMax = poseMax;
        return c;
    }

    /**
     * Center is fixed at 90°, so the relative range maps to 90 + value, clamped to 0..180.
     * Example: shRx -150..45 gives minDeg 0 and maxDeg 135, while poseMin stays -150. Index 17
     * lands on board 1, channel 1.
     */
    public static ChannelMap fromJoint(JointDef d, int idx, String servoId) {
        ChannelMap c = new ChannelMap();
        c.jointId = d.jointId;
        c.label = d.label;
        c.group = JointDefs.uiGroup(d.group);
        c.side = d.side;
        // 16 channels per board; this is the inverse of logicalIndex().
        c.board = idx / 16;
        c.channel = idx % 16;
        c.centerDeg = 90;
        // Min/max mirror the JointDef relative range around the 90° center.
        c.minDeg = Math.max(0, d.poseMin + 90);
        c.maxDeg = Math.min(180, d.poseMax + 90);
        c.invert = false;
        c.servoId = servoId;
        c.poseMin = d.poseMin;
        c.poseMax = d.poseMax;
        return c;
    }

    /** Generic channel for a fully custom profile (servos 1..N). */
    public static ChannelMap custom(int idx) {
        // Index 0 gives "ch0" labelled "Servo 1"; the id is zero-based and the label is one-based.
        ChannelMap c = new ChannelMap();
        c.jointId = "ch" + idx;
        c.label = "Servo " + (idx + 1);
        c.group = "Custom";
        c.side = 'C';
        c.board = idx / 16;
        c.channel = idx % 16;
        c.centerDeg = 90;
        c.minDeg = 0; c.maxDeg = 180;
        c.invert = false;
        c.servoId = ServoSpec.DEFAULT_ID;
        c.poseMin = -90; c.poseMax = 90;
        return c;
    }
}

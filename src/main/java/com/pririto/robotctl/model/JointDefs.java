package com.pririto.robotctl.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Robot Maker joint set, left/right mirror pairs and UI grouping.
 */
public final class JointDefs {

    public static final List<JointDef> ALL = Collections.unmodifiableList(Arrays.asList(
        // CENTER joints (no side pair)
        new JointDef("headY", "Head yaw", 'y', 'C', "neck",     -60,  60, false),
        new JointDef("headX", "Head pitch", 'x', 'C', "neck",   -30,  30, false),
        // RIGHT arm
        new JointDef("shRx", "R shoulder pitch", 'x', 'R', "shoulderR", -150, 45, false),
        new JointDef("shRz", "R shoulder roll",  'z', 'R', "shoulderR",  -20, 150, false),
        new JointDef("elR",  "R elbow",          'x', 'R', "elbowR",    -135,  5, false),
        // LEFT arm
        new JointDef("shLx", "L shoulder pitch", 'x', 'L', "shoulderL", -150, 45, false),
        new JointDef("shLz", "L shoulder roll",  'z', 'L', "shoulderL", -150, 20, false),
        new JointDef("elL",  "L elbow",          'x', 'L', "elbowL",    -135,  5, false),
        // RIGHT leg
        new JointDef("hipRx", "R hip pitch", 'x', 'R', "hipR",  -100, 30, false),
        new JointDef("hipRz", "R hip roll",  'z', 'R', "hipR",   -20, 45, false),
        new JointDef("knR",   "R knee",      'x', 'R', "kneeR",  -5, 135, false),
        // LEFT leg
        new JointDef("hipLx", "L hip pitch", 'x', 'L', "hipL",  -100, 30, false),
        new JointDef("hipLz", "L hip roll",  'z', 'L', "hipL",   -45, 20, false),
        new JointDef("knL",   "L knee",      'x', 'L', "kneeL",  -5, 135, false),
        // feet
        new JointDef("ankR",  "R ankle",      'x', 'R', "ankleR", -45,  45, false),
        new JointDef("ankL",  "L ankle",      'x', 'L', "ankleL", -45,  45, false),
        // Spine extension (only when spine joints are active)
        new JointDef("spineX", "Waist bend", 'x', 'C', "waist", -20, 20, true)
    ));

    private static final Map<String, JointDef> BY_ID = new HashMap<>();

    /** Symmetric mirror partner per jointId (null for center joints). */
    private static final Map<String, String> MIRROR = new HashMap<>();

    static {
        // This must stay after the ALL, BY_ID and MIRROR declarations; static initializers run in
        // textual order.
        for (JointDef j : ALL) BY_ID.put(j.jointId, j);
        // Right/left partner pairs, registered in both directions.
        String[][] PAIRS = {
            {"shRx", "shLx"}, {"shRz", "shLz"}, {"elR", "elL"},
            {"hipRx", "hipLx"}, {"hipRz", "hipLz"},
            {"knR", "knL"}, {"ankR", "ankL"} };
        // Each pair is stored both ways, so mirrorOf(mirrorOf(x)) == x. headY, headX and spineX
        // have no entry.
        for (String[] p : PAIRS) {
            MIRROR.put(p[0], p[1]);
            MIRROR.put(p[1], p[0]);
        }
    }

    private JointDefs() {}

    public static JointDef byId(String jointId) {
        return BY_ID.get(jointId);
    }

    /** Active joints for a profile (spine joints included only when asked). */
    public static List<JointDef> active(boolean includeSpine) {
        List<JointDef> out = new ArrayList<>();
        for (JointDef j : ALL) {
            if (!includeSpine && j.spineOnly) continue;
            out.add(j);
        }
        return out;
    }

    /** Symmetric partner jointId, or null if this joint has none. */
    public static String mirrorOf(String jointId) {
        return MIRROR.get(jointId);
    }

    /**
     * Map a pose value (degrees) to its mirror: z-axis roll mirrors across
     * neutral (negation), other axes keep their value.
     */
    public static double mirrorPose(String jointId, double deg) {
        // Unknown ids pass through unchanged.
        JointDef j = BY_ID.get(jointId);
        if (j == null) return deg;
        // Roll ranges are mirror images. For example, shRz -20..150 maps to shLz -150..20, and
        // hipRz -20..45 maps to hipLz -45..20. Pitch ranges are already equal on both sides.
        if (j.axis == 'z') return -deg;   // roll: anatomical flip
        return deg;
    }

    /** Joint group ("shoulderR") to its UI group (left+right arm share
     *  "Arms"). Unknown groups fall back to "Custom". */
    public static String uiGroup(String jointGroup) {
        // Prefix checks cover both sides, e.g. "kneeL" and "kneeR" both map to "Legs".
        if (jointGroup == null) return "Custom";
        if (jointGroup.equals("neck")) return "Head";
        if (jointGroup.startsWith("shoulder") || jointGroup.startsWith("elbow")) return "Arms";
        if (jointGroup.startsWith("hip") || jointGroup.startsWith("knee")
            || jointGroup.startsWith("ankle")) return "Legs";
        if (jointGroup.equals("waist")) return "Waist";
        return "Custom";
    }
}

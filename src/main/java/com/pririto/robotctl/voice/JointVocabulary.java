package com.pririto.robotctl.voice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps spoken body-part words and movement words onto the robot's joint ids
 * and directions. This is the robot-specific part of voice understanding —
 * the per-joint sign conventions that decide which joint moves which way for
 * a phrase like "raise your left leg".
 *
 * <p>Joint ids used below:
 * <pre>
 *   Pitch (forward/back): shRx/shLx, elR/elL, hipRx/hipLx, knR/knL, ankR/ankL, headX, spineX
 *   Yaw (turn):           headY
 *   Roll (side to side):  shRz/shLz, hipRz/hipLz
 * </pre>
 * L and R mirror axes are opposite on the roll axes, so the same physical
 * motion uses opposite signs on the left and right side.
 */
public final class JointVocabulary {
    private JointVocabulary() {}

    /** A named part of the body a voice command can refer to. */
    public enum Part { ARM, SHOULDER, ELBOW, HIP, KNEE, ANKLE, HEAD, WAIST }

    /** Lowercase spoken synonym -> {@link Part}. */
    public static Part part(String word) {
        // Matches exact lowercase single words only. Singular, plural and loose synonyms such as
        // "hand", "leg" or "foot" share one Part.
        switch (word) {
            case "arm": case "arms": case "hand": case "hands": return Part.ARM;
            case "shoulder": case "shoulders": return Part.SHOULDER;
            case "elbow": case "elbows": return Part.ELBOW;
            case "hip": case "hips": case "leg": case "legs": case "thigh": case "thighs": return Part.HIP;
            case "knee": case "knees": return Part.KNEE;
            case "ankle": case "ankles": case "foot": case "feet": case "toe": case "toes": return Part.ANKLE;
            case "head": case "face": case "neck": return Part.HEAD;
            case "waist": case "spine": case "torso": case "body": case "hips_": return Part.WAIST;
            default: return null;
        }
    }

    /** Spoken movement word -> a canonical direction key, or null if not a direction word. */
    public static String direction(String word) {
        // Returns only up, down, forward, back, bend, straight, out, in, left, right or point;
        // resolve switches on exactly these keys.
        switch (word) {
            case "up": case "raise": case "lift": case "lifted": case "raised": case "higher": return "up";
            case "down": case "lower": case "drop": case "dropped": case "lowered": return "down";
            case "forward": case "forwards": case "ahead": case "front": return "forward";
            case "back": case "backward": case "backwards": case "behind": return "back";
            case "bend": case "bent": case "curl": case "curled": case "flex": case "fold": return "bend";
            case "straight": case "straighten": case "extend": case "extended": case "unbend": return "straight";
            case "side": case "out": case "outward": case "outwards": case "spread": case "wide": case "open": case "sideways": return "out";
            case "in": case "inward": case "inwards": case "together": case "close": case "closed": return "in";
            // IntentParser.matchJoint handles "left"/"right" before it calls this, so on that path
            // these two cases are not reached.
            case "left": return "left"; // head only means this as a lateral direction; side qualifier uses its own path
            case "right": return "right";
            case "point": case "pointed": return "point";
            default: return null;
        }
    }

    /**
     * Resolve (part, side, direction) into a map of joint id -> relative sign
     * to apply for a nudge (+1 or -1, multiplied by the caller's amount).
     * Returns an EMPTY map if the combination has no meaning for that part.
     *
     * @param side 'L', 'R', 'B' (both), or 0 (unspecified -> same as B, moves both sides)
     */
    public static Map<String, Integer> resolve(Part part, char side, String dir) {
        Map<String, Integer> m = new LinkedHashMap<>();
        if (part == null) return m;
        // Side 0 sets both flags, so an unspecified side moves both limbs.
        boolean L = (side == 'L' || side == 'B' || side == 0);
        boolean R = (side == 'R' || side == 'B' || side == 0);

        // A missing direction is treated as "up".
        if (dir == null) dir = "up";

        // Right joints are put before left ones, and this insertion order fixes the order in which
        // describe() lists them.
        switch (part) {
            case ARM:
                switch (dir) {
                    case "up": case "forward":
                        // Both ifs sit before the break, so each side is tested on its own. Pitch
                        // joints take the same sign on both sides.
                        if (R) m.put("shRx", -1); if (L) m.put("shLx", -1); break;
                    case "down": case "back":
                        if (R) m.put("shRx", 1); if (L) m.put("shLx", 1); break;
                    case "out": // abduction, away from side
                        // Roll joints mirror: "arms out" with no side gives {shRz: +1, shLz: -1}.
                        if (R) m.put("shRz", 1); if (L) m.put("shLz", -1); break;
                    case "in": // adduction, toward side
                        if (R) m.put("shRz", -1); if (L) m.put("shLz", 1); break;
                    case "bend": // elbow
                        // For ARM, bend and straight act on the elbows, not the shoulders.
                        if (R) m.put("elR", -1); if (L) m.put("elL", -1); break;
                    case "straight":
                        if (R) m.put("elR", 1); if (L) m.put("elL", 1); break;
                    default: break;
                }
                break;
            case SHOULDER:
                switch (dir) {
                    case "up": case "out":
                        if (R) m.put("shRz", 1); if (L) m.put("shLz", -1); break;
                    case "down": case "in":
                        if (R) m.put("shRz", -1); if (L) m.put("shLz", 1); break;
                    case "forward":
                        if (R) m.put("shRx", -1); if (L) m.put("shLx", -1); break;
                    case "back":
                        if (R) m.put("shRx", 1); if (L) m.put("shLx", 1); break;
                    default: break;
                }
                break;
            case ELBOW:
                switch (dir) {
                    case "bend": case "in": case "up":
                        // Elbows bend with -1 while knees bend with +1, so their signs are not
                        // interchangeable.
                        if (R) m.put("elR", -1); if (L) m.put("elL", -1); break;
                    case "straight": case "out": case "down":
                        if (R) m.put("elR", 1); if (L) m.put("elL", 1); break;
                    default: break;
                }
                break;
            case HIP:
                switch (dir) {
                    case "up": case "forward": case "bend":
                        if (R) m.put("hipRx", -1); if (L) m.put("hipLx", -1); break;
                    case "down": case "back": case "straight":
                        if (R) m.put("hipRx", 1); if (L) m.put("hipLx", 1); break;
                    case "out":
                        if (R) m.put("hipRz", 1); if (L) m.put("hipLz", -1); break;
                    case "in":
                        if (R) m.put("hipRz", -1); if (L) m.put("hipLz", 1); break;
                    default: break;
                }
                break;
            case KNEE:
                switch (dir) {
                    case "bend": case "in": case "up":
                        if (R) m.put("knR", 1); if (L) m.put("knL", 1); break;
                    case "straight": case "out": case "down":
                        if (R) m.put("knR", -1); if (L) m.put("knL", -1); break;
                    default: break;
                }
                break;
            case ANKLE:
                switch (dir) {
                    case "point": case "down": case "forward":
                        // Pointing the foot shares +1 with "down" and "forward".
                        if (R) m.put("ankR", 1); if (L) m.put("ankL", 1); break;
                    case "up": case "back":
                        if (R) m.put("ankR", -1); if (L) m.put("ankL", -1); break;
                    default: break;
                }
                break;
            // Head and waist ignore side, because each drives a single joint.
            case HEAD:
                switch (dir) {
                    // Left is positive yaw. Up is negative pitch, as it is for shoulder and hip
                    // "up".
                    case "left": m.put("headY", 1); break;
                    case "right": m.put("headY", -1); break;
                    case "up": case "back": m.put("headX", -1); break;
                    case "down": case "forward": m.put("headX", 1); break;
                    default: break;
                }
                break;
            case WAIST:
                switch (dir) {
                    case "forward": case "bend": case "down": m.put("spineX", 1); break;
                    case "back": case "up": case "straight": m.put("spineX", -1); break;
                    default: break;
                }
                break;
        }
        return m;
    }

    /**
     * The default direction for a bare absolute-angle command ("right
     * shoulder to 90 degrees") — used when the phrase gives a degree value
     * but no explicit direction word. Returns an empty map if there is no
     * sensible default.
     */
    public static Map<String, Integer> primary(Part part, char side) {
        // Every default goes through resolve: HEAD gives {headY: +1}, and KNEE with side 0 gives
        // both knees at +1.
        switch (part) {
            case ARM: return resolve(part, side, "up");
            case SHOULDER: return resolve(part, side, "out");
            case ELBOW: return resolve(part, side, "bend");
            case HIP: return resolve(part, side, "up");
            case KNEE: return resolve(part, side, "bend");
            case ANKLE: return resolve(part, side, "down");
            case HEAD: return resolve(part, side, "left");
            case WAIST: return resolve(part, side, "forward");
        }
        return new LinkedHashMap<>();
    }
}

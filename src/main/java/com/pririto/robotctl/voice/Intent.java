package com.pririto.robotctl.voice;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A fully-parsed voice command. Built by {@link IntentParser} from free-form
 * English speech; any phrasing that should do the same thing produces the
 * same Intent.
 */
public final class Intent {

    public enum Type {
        HOME,
        RELAX,
        STOP,
        STOP_CLIP,     // stop a playing clip
        PLAY_CLIP,     // play a named clip
        SPEED,         // change the movement speed
        JOINT_MOVE,    // move one or more joints
        USER_PHRASE,   // a user-defined phrase
        UNKNOWN
    }

    public final Type type;

    /** The (normalised) phrase this came from, for "Heard: ..." feedback. */
    public String text = "";

    // --- PLAY_CLIP ---
    public String clipName;
    /** null = no loop/once hint was spoken; otherwise the requested mode. */
    public Boolean loop;

    // --- SPEED ---
    /** Movement speed in degrees/second. */
    public int speed;

    // --- JOINT_MOVE ---
    /**
     * Which joints to move and in which direction: joint id -> +1 or -1.
     */
    public final Map<String, Integer> jointSigns = new LinkedHashMap<>();
    /** Amount to move, in degrees, from the current pose. */
    public double amountDeg;
    /** When non-null, move to this absolute angle instead of by a relative amount. */
    public Integer absoluteDeg;

    // --- USER_PHRASE ---
    /** The action stored for the user's phrase. */
    public String userAction;
    /** The value stored for the user's phrase. */
    public String userRef;

    public Intent(Type type) {
        this.type = type;
    }

    /** Short human-readable summary of what this command does — shown next to the "Heard:" line. */
    public String describe() {
        // Every case returns directly; a Type with no case here falls through to "Not understood".
        switch (type) {
            case HOME: return "Home";
            case RELAX: return "Relax";
            case STOP: return "Stop";
            case STOP_CLIP: return "Stop playing";
            case PLAY_CLIP: {
                StringBuilder sb = new StringBuilder("Play \"").append(clipName).append("\"");
                // With no loop hint the label stays bare; true adds "(loop)" and false adds
                // "(once)".
                if (loop != null) sb.append(loop ? " (loop)" : " (once)");
                return sb.toString();
            }
            case SPEED:
                return "Speed " + speed + "°/s";
            case JOINT_MOVE: {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Integer> e : jointSigns.entrySet()) {
                    if (sb.length() > 0) sb.append(", ");
                    // Entries print in insertion order; a positive sign shows "+", any other value
                    // shows "−".
                    sb.append(e.getKey()).append(e.getValue() > 0 ? " +" : " −");
                }
                // An absolute target replaces the relative amount in the label.
                if (absoluteDeg != null) {
                    sb.append(" → ").append(absoluteDeg).append("°");
                } else {
                    // Locale.ROOT keeps the digits the same in every locale, and %.0f rounds, so
                    // {shRx:-1, shLx:-1} with 15.0 reads "shRx −, shLx − 15°".
                    sb.append(" ").append(String.format(Locale.ROOT, "%.0f", amountDeg)).append("°");
                }
                return sb.toString();
            }
            case USER_PHRASE:
                return "Custom: " + userAction + " " + userRef;
            default:
                return "Not understood";
        }
    }
}

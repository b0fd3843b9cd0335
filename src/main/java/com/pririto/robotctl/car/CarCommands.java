package com.pririto.robotctl.car;

/** Joystick → car-firmware command letter. */
public final class CarCommands {

    private CarCommands() {
    }

    /** Below this (|x| or |y|, −1..+1) the axis is treated as released. */
    public static final float DEAD_ZONE = 0.35f;

    /** The mapping when none is stored. */
    public static final String DEFAULT_BINDING = "FBLR";

    /** Which pushed axis a direction belongs to: −1 neutral, 0/1 = x negative/positive, 2/3 = y negative/positive. */
    public static int direction(float x, float y) {
        // When both axes are past the dead zone, y wins.
        if (Math.abs(y) >= DEAD_ZONE) return y < 0 ? 2 : 3;
        if (Math.abs(x) >= DEAD_ZONE) return x < 0 ? 0 : 1;
        return -1;
    }

    /** Translate a {@link #direction} index through the user's binding (null or not 4 letters → default). */
    public static char mapped(int dir, String binding) {
        // Letter i of the binding is the command for direction i. With "FBLR", direction 2 (y
        // negative) gives 'L'.
        String b = (binding == null || binding.length() != 4) ? DEFAULT_BINDING : binding;
        // Any negative direction means stop, whatever the binding. A direction above 3 would
        // throw.
        return dir < 0 ? 'S' : b.charAt(dir);
    }

    /**
     * Command from the joystick using the default binding.
     * @param x left/right in −1..+1
     * @param y up(−)/down(+) in −1..+1
     */
    public static char command(float x, float y) {
        // combined takes the vertical axis first, as the binding's F/B letters come first.
        return combined(y, x, DEFAULT_BINDING);
    }

    /**
     * Diagonal letter for two simultaneous directions; when they don't form a corner the second
     * letter is returned.
     */
    public static char pair(char v, char h) {
        // Argument order does not matter for corners; h is returned only when no corner forms.
        boolean f = v == 'F' || h == 'F', bk = v == 'B' || h == 'B';
        boolean l = v == 'L' || h == 'L', r = v == 'R' || h == 'R';
        if (f && l) return 'G';
        if (f && r) return 'I';
        if (bk && l) return 'H';
        if (bk && r) return 'J';
        return h; // no corner: keep the second letter
    }

    /** {@link #command} through the user's binding, emitting the letters 'G'–'J' for diagonals. */
    public static char combined(float x, float y, String binding) {
        // The dead zone is inclusive: exactly 0.35 counts as pushed.
        int dx = Math.abs(x) >= DEAD_ZONE ? (x < 0 ? 0 : 1) : -1;
        int dy = Math.abs(y) >= DEAD_ZONE ? (y < 0 ? 2 : 3) : -1;
        if (dx < 0 && dy < 0) return 'S';
        if (dx < 0) return mapped(dy, binding);
        if (dy < 0) return mapped(dx, binding);
        // With "FBLR", x=0.5 and y=0.5 give 'B' and 'R', which pair into 'J'.
        return pair(mapped(dx, binding), mapped(dy, binding));
    }

    /** Human label for toasts/status. */
    public static String label(char c) {
        switch (c) {
            case 'F': return "Forward";
            case 'B': return "Backward";
            case 'L': return "Left";
            case 'R': return "Right";
            case 'G': return "Fwd-Left";
            case 'I': return "Fwd-Right";
            case 'H': return "Back-Left";
            case 'J': return "Back-Right";
            // Every other letter, including 'S', is labelled Stop.
            default: return "Stop";
        }
    }

    /** Swaps the F/B pair with the L/R pair (F↔L, B↔R); other letters are unchanged. */
    public static char swapped(char c) {
        switch (c) {
            case 'F': return 'L';
            case 'B': return 'R';
            case 'L': return 'F';
            case 'R': return 'B';
            default: return c;
        }
    }
}

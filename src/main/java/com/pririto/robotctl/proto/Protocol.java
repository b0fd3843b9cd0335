package com.pririto.robotctl.proto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host → MCU byte stream: newline-terminated ASCII lines, chunked to fit
 * {@link #MAX_LINE}, plus the binary pose frame.
 */
public final class Protocol {
    /** Serial Port Profile UUID. */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The third group (board count) is optional, so older two-number replies still match. The
     * caller trims first, but trailing whitespace is also accepted here.
     */
    private static final Pattern HELLO =
            Pattern.compile("^OK v(\\d+) (\\d+)(?: (\\d+))?\\s*$");
    private static final Pattern CONFIG =
            Pattern.compile("^OK K (\\d+) (\\d+) (\\d+) (\\d+)\\s*$");

    /** Longest line length, not counting the '\n'. */
    public static final int MAX_LINE = 95;
    public static final int MAX_BINARY_CHANNELS = 32;
    /**
     * 255 lies outside the 0–180 angle range, so it can never be mistaken for a real angle in a
     * pose frame.
     */
    public static final int SKIP = 0xFF;

    private Protocol() {}

    /** Parsed {@code OK v<major> <channels> [<boards>]} handshake reply. */
    public static final class Hello {
        public final int version;
        public final int channels;
        /** Boards reported; 1 when the reply omits it. */
        public final int boards;

        Hello(int version, int channels, int boards) {
            this.version = version;
            this.channels = channels;
            this.boards = boards;
        }

        @Override
        public String toString() {
            return "OK v" + version + " " + channels + " " + boards;
        }
    }

    /** The controller-config reply to {@code K}. */
    public static final class Config {
        public final int baud;
        public final int rx;     // Arduino pin the HC-05 TXD line is wired to
        public final int tx;     // Arduino pin the HC-05 RXD line is wired to
        public final int boards;

        public Config(int baud, int rx, int tx, int boards) {
            this.baud = baud;
            this.rx = rx;
            this.tx = tx;
            this.boards = boards;
        }

        @Override
        public String toString() {
            return baud + " baud · HC-05 TXD→D" + rx + " RXD←D" + tx
                    + " · " + boards + " board" + (boards > 1 ? "s" : "");
        }
    }

    /** Parse a reply line into a {@link Hello}, or null if it isn't a version reply. */
    public static Hello parseHello(String line) {
        if (line == null) return null;
        Matcher m = HELLO.matcher(line.trim());
        if (!m.matches()) return null;
        // The regex only checks for digits. A digit run too long for an int makes parseInt throw
        // NumberFormatException instead of returning null.
        int boards = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
        return new Hello(Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), boards);
    }

    /** Apply controller settings ({@code K} line); every value is clamped to its valid range. */
    public static byte[] config(int baud, int rx, int tx, int boards) {
        // Each argument is clamped before formatting, so out-of-range input is sent as the nearest
        // limit. For example, 250000 baud goes out as "K115200:…".
        baud = Math.max(1200, Math.min(115200, baud));
        rx = Math.max(2, Math.min(69, rx));
        tx = Math.max(2, Math.min(69, tx));
        boards = Math.max(1, Math.min(2, boards));
        return line("K" + baud + ":" + rx + ":" + tx + ":" + boards);
    }

    /**
     * Query the controller's current settings ({@code K} with no arguments). The
     * {@code OK K <baud> <rx> <tx> <boards>} reply is read by {@link #parseConfig}.
     */
    public static byte[] configQuery() {
        return line("K");
    }

    /** Parse the {@code OK K <baud> <rx> <tx> <boards>} config reply, or null if it isn't one. */
    public static Config parseConfig(String line) {
        if (line == null) return null;
        Matcher m = CONFIG.matcher(line.trim());
        if (!m.matches()) return null;
        return new Config(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
    }

    public static byte[] home()  { return line("H"); }
    public static byte[] relax() { return line("R"); }
    public static byte[] stop()  { return line("S"); }
    public static byte[] query() { return line("?"); }

    /** Global speed, deg/s, clamped to 0–9999. */
    public static byte[] speed(int degPerSec) {
        // Clamping to 9999 keeps the value to at most four digits.
        return line("V" + Math.max(0, Math.min(9999, degPerSec)));
    }

    /** Move joints: channel:degrees, chunked so each line fits {@link #MAX_LINE}. */
    public static List<byte[]> move(SortedMap<Integer, Integer> ch) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : ch.entrySet()) {
            parts.add(e.getKey() + ":" + clampDeg(e.getValue()));
        }
        return chunk('M', parts);
    }

    /** Per-joint software limits: channel:low:high. */
    public static List<byte[]> limits(SortedMap<Integer, int[]> ch) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : ch.entrySet()) {
            // Angles are clamped before the swap, so {200, 10} becomes lo 180, hi 10, which the
            // swap turns into "ch:10:180".
            int lo = clampDeg(e.getValue()[0]), hi = clampDeg(e.getValue()[1]);
            if (hi < lo) { int t = lo; lo = hi; hi = t; }
            parts.add(e.getKey() + ":" + lo + ":" + hi);
        }
        return chunk('L', parts);
    }

    /** Per-joint trim: channel:degrees. */
    public static List<byte[]> centers(SortedMap<Integer, Integer> ch) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : ch.entrySet()) {
            parts.add(e.getKey() + ":" + clampDeg(e.getValue()));
        }
        return chunk('C', parts);
    }

    /** Per-joint pulse calibration: channel:rightUs:leftUs, each clamped to 400–2600 µs. */
    public static List<byte[]> pulses(SortedMap<Integer, int[]> ch) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : ch.entrySet()) {
            int right = Math.max(400, Math.min(2600, e.getValue()[0]));
            int left = Math.max(400, Math.min(2600, e.getValue()[1]));
            parts.add(e.getKey() + ":" + right + ":" + left);
        }
        return chunk('U', parts);
    }

    /** Pack {@code prefix + part,part,…} into lines that fit, releasing each when full. */
    public static List<byte[]> chunk(char prefix, List<String> parts) {
        List<byte[]> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder().append(prefix);
        for (String p : parts) {
            // A comma is counted only when the line already holds a part beyond the prefix
            // character.
            int add = (cur.length() > 1 ? 1 : 0) + p.length();
            // A line is flushed only if it holds at least one part. A single part longer than
            // MAX_LINE-1 is therefore still sent alone, on a line over the limit. For example, "M"
            // plus thirteen 6-char parts is 1+6+12×7 = 91 characters; a fourteenth would reach 98
            // > 95, so it starts a new line.
            if (cur.length() + add > MAX_LINE && cur.length() > 1) {
                out.add(line(cur.toString()));
                cur = new StringBuilder().append(prefix);
            }
            if (cur.length() > 1) cur.append(',');
            cur.append(p);
        }
        // An empty parts list yields no lines, never a bare prefix.
        if (cur.length() > 1) out.add(line(cur.toString()));
        return out;
    }

    /**
     * Compact binary pose frame. All channels go in one frame, using {@link #SKIP}
     * for "leave unchanged".
     *
     * <p>Frame = {@code 0xFF 0xFE <count> <deg0> … <degN-1> <sum8>}.
     */
    public static byte[] binaryPose(int[] angles) {
        // Angles past index 31 are dropped without error. The count always fits in the single
        // count byte.
        int count = Math.min(MAX_BINARY_CHANNELS, angles.length);
        if (count < 1) throw new IllegalArgumentException("empty pose");
        byte[] frame = new byte[4 + count];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFE;
        frame[2] = (byte) count;
        int sum = 0;
        for (int i = 0; i < count; i++) {
            // Only the exact value 255 passes through as SKIP. Every other value, including
            // negatives and 181–254, is clamped to 0–180.
            int d = angles[i] == SKIP ? SKIP : clampDeg(angles[i]);
            // Angles above 127 are negative as a Java byte but keep their unsigned bit pattern on
            // the wire.
            frame[3 + i] = (byte) d;
            sum += d;
        }
        // The checksum covers only the angle bytes, not the header or count. For example, {90,
        // SKIP} sums to 345, and 345 & 255 = 89.
        frame[3 + count] = (byte) (sum & 0xFF); // checksum = sum & 255
        return frame;
    }

    /** Clamp an angle to the servo range 0–180°. */
    public static int clampDeg(int v) {
        return Math.max(0, Math.min(180, v));
    }

    public static byte[] line(String s) {
        // US_ASCII encoding replaces any non-ASCII character with '?'.
        return (s + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static String ascii(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }
}

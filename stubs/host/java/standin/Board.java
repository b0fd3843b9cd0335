// Stand-in: a simulated Arduino board (a device, not rebuilt). It runs the humanoid, car or quad
// firmware and the chip's bootloader (Optiboot STK500v1, STK500v2, Caterina AVR109) over a flash
// memory that keeps what is written. USB: fromHost/toHost/setBaud/setDtrRts; HC-05: btInput/btOutput.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Simulates a board behind two links: calls that feed or probe it synchronize on the board and
 * first run tick(), which drops back to the firmware once the bootloader's idle window has passed.
 * While boot is set, USB bytes collect in pk until the chip's protocol (v1, v2 or AVR109, chosen
 * by chip) says a frame is complete, and the frame is then answered and applied to the flash array
 * through the shared addr cursor. Otherwise bytes go to the car/quad letter handler or, for the
 * humanoid, to feed(), which separates text lines from 0xFF 0xFE pose frames; line parsing shares
 * the pos cursor. Bluetooth bytes are ignored while boot is set. Replies are queued per link and
 * drained by take(), which waits for the first byte and then returns only what is already queued.
 * The link settings are not reset by runFirmware(), so they outlast resets.
 */
public final class Board {
    /** USB ids, signature, bootloader baud (0 = native USB) and flash size in KB. */
    public enum Chip {
        UNO(0x2341, 0x0043, 0x95, 0x0F, 115200, 32), OLD_NANO(0x1A86, 0x7523, 0x95, 0x0F, 57600, 32),
        MEGA2560(0x2341, 0x0042, 0x98, 0x01, 115200, 256), MEGA1280(0x0403, 0x6001, 0x97, 0x03, 115200, 128),
        MICRO(0x2341, 0x8037, 0x95, 0x87, 0, 32);
        final int vid, pid, bootBaud, kb;
        final byte[] sig;
        Chip(int vid, int pid, int s2, int s3, int bootBaud, int kb) {
            this.vid = vid; this.pid = pid; this.bootBaud = bootBaud; this.kb = kb;
            sig = new byte[]{0x1E, (byte) s2, (byte) s3};
        }
        public int vendorId() { return vid; }
        public int productId() { return pid; }
    }

    public enum Firmware { HUMANOID, CAR, QUAD }

    private static final int[] STAND = {0, 0, 180, 180, 0, 0, 180, 180};
    private final Chip chip;
    private final Firmware fw;
    private final byte[] flash;
    private final LinkedBlockingQueue<Byte> usbOut = new LinkedBlockingQueue<>(), btOut = new LinkedBlockingQueue<>();
    private volatile boolean silent;
    private int hostBaud = 9600, fwBaud, addr, pn, pos;
    private boolean dtr, boot;
    private long bootUntil;
    private final byte[] pk = new byte[1100];
    // firmware state: link settings (EEPROM), servo targets, logs
    private int cfgBaud = 9600, cfgRx = 10, cfgTx = 11, cfgBoards = 1, speed = -1, poseFrames;
    private final int[] tgt = new int[32], centre = new int[32], lo = new int[32], hi = new int[32];
    private final boolean[] active = new boolean[32];
    private boolean balance = true, balanceReversed;
    private final List<String> lines = new ArrayList<>();
    private final StringBuilder drive = new StringBuilder();
    private final Parser usbP = new Parser(), btP = new Parser();

    private static final class Parser {
        final byte[] line = new byte[96];
        final int[] buf = new int[32];
        int len, st, n, i, sum;
        boolean drop;
        long last;
    }

    private interface Tuple { void apply(int i, int a, int b); }

    public Board(Chip chip, Firmware fw) {
        this.chip = chip;
        this.fw = fw;
        flash = new byte[chip.kb * 1024];
        Arrays.fill(flash, (byte) 0xFF);
        runFirmware();
    }

    // ---- USB side ----

    /** Bytes the phone sends over USB. */
    public synchronized void fromHost(byte[] data, int off, int len) {
        tick();
        for (int k = off; k < off + len; k++) {
            // A baud mismatch turns every incoming byte into 0, and send() likewise queues zeros,
            // whereas a real UART at the wrong rate yields varied garbage bytes and framing
            // errors. The Micro has native USB with no line baud, so its bytes are never garbled.
            boolean garbled = chip != Chip.MICRO && hostBaud != (boot ? chip.bootBaud : fwBaud);
            if (boot && garbled) runFirmware();   // the bootloader gives up on a framing error
            else if (boot) bootByte(data[k] & 0xFF);
            else firmware(garbled ? 0 : data[k] & 0xFF, usbP, usbOut);
        }
    }

    /** Bytes the board sends over USB: waits up to timeoutMs for the first, returns early. */
    public int toHost(byte[] buf, int timeoutMs) {
        try {
            return take(usbOut, buf, 0, buf.length, timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    public synchronized void setBaud(int baud) {
        tick();
        hostBaud = baud;
        touch();
    }

    /** Asserting DTR resets a serial-bridge board into its bootloader; the Micro only watches the 1200-bps touch. */
    public synchronized void setDtrRts(boolean dtr, boolean rts) {
        tick();
        boolean rise = dtr && !this.dtr;
        this.dtr = dtr;
        if (chip == Chip.MICRO) touch();
        else if (rise) enterBoot();
    }

    public int vendorId() { return chip.vid; }

    /** The current USB product id: the Micro shows 0x0037 while Caterina runs. */
    public synchronized int productId() {
        tick();
        return chip == Chip.MICRO && boot ? 0x0037 : chip.pid;
    }

    // ---- HC-05 side (firmware only) ----

    /** What the board sends to the phone over Bluetooth. */
    public InputStream btInput() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                try {
                    return take(btOut, b, off, len, -1);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        };
    }

    /** Where the phone writes to the board over Bluetooth. */
    public OutputStream btOutput() {
        return new OutputStream() {
            @Override public void write(int b) {
                synchronized (Board.this) {
                    tick();
                    if (!boot) firmware(b & 0xFF, btP, btOut);
                }
            }
        };
    }

    /** A silent board never answers, on either line. */
    public void setSilent(boolean silent) { this.silent = silent; }

    // ---- inspection ----

    /** Humanoid: target angle of logical channel ch; quad: raw angle of servo ch (0..7). */
    public synchronized int angle(int ch) { return tgt[ch]; }
    /** Humanoid: every complete line the firmware received; quad: every P<ch><ddd> frame. */
    public synchronized List<String> receivedLines() { return new ArrayList<>(lines); }
    /** Humanoid: binary pose frames received with a good checksum. */
    public synchronized int poseFrames() { return poseFrames; }
    public synchronized byte[] flash() { return flash.clone(); }
    /** Stored link settings: baud, rx, tx, boards. */
    public synchronized int[] linkSettings() { return new int[]{cfgBaud, cfgRx, cfgTx, cfgBoards}; }
    /** Car/quad: drive letters (F B L R S G I H J) in the order received. */
    public synchronized String driveLog() { return drive.toString(); }
    /** Car/quad: last speed digit 0..9, -1 before any. */
    public synchronized int speed() { return speed; }
    public synchronized boolean balance() { return balance; }
    public synchronized boolean balanceReversed() { return balanceReversed; }

    // ---- modes ----

    private void tick() {
        if (boot && System.currentTimeMillis() > bootUntil) runFirmware();
    }

    private void touch() {
        if (chip == Chip.MICRO && !boot && hostBaud == 1200 && !dtr) enterBoot();
    }

    private void enterBoot() {
        boot = true;
        pn = addr = 0;
        bootUntil = System.currentTimeMillis() + (chip == Chip.MICRO ? 8000 : 1000);   // idle window
        if (chip == Chip.MICRO) usbOut.clear();   // the app's USB device is gone
    }

    /** (Re)starts the firmware: RAM state from defaults, link settings from EEPROM. */
    private void runFirmware() {
        boot = false;
        fwBaud = fw == Firmware.HUMANOID ? cfgBaud : 9600;
        for (int i = 0; i < 32; i++) {
            tgt[i] = centre[i] = 90;
            lo[i] = 0;
            hi[i] = 180;
            active[i] = false;
        }
        if (fw == Firmware.QUAD) System.arraycopy(STAND, 0, tgt, 0, 8);
        balance = true;
        usbP.st = btP.st = usbP.len = btP.len = 0;
        usbP.drop = btP.drop = false;
    }

    private void send(LinkedBlockingQueue<Byte> q, byte... b) {
        if (silent) return;
        boolean junk = q == usbOut && chip != Chip.MICRO && hostBaud != (boot ? chip.bootBaud : fwBaud);
        for (byte x : b) q.add(junk ? 0 : x);
    }

    private void println(LinkedBlockingQueue<Byte> q, String s) {
        send(q, (s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static int take(LinkedBlockingQueue<Byte> q, byte[] b, int off, int len, long timeoutMs)
            throws InterruptedException {
        if (len == 0) return 0;
        Byte x = timeoutMs < 0 ? q.take() : q.poll(timeoutMs, TimeUnit.MILLISECONDS);
        int n = 0;
        for (; x != null && n < len; x = n < len ? q.poll() : null) b[off + n++] = x;
        return n;
    }

    // ---- bootloaders ----

    private void bootByte(int c) {
        bootUntil = System.currentTimeMillis() + (chip == Chip.MICRO ? 8000 : 1000);
        pk[pn++] = (byte) c;
        boolean v2 = chip.kb > 32;                       // the Megas run STK500v2
        int need = chip == Chip.MICRO ? needAvr109() : v2 ? needV2() : needV1();
        if (need < 0 || need > pk.length) pn = 0;   // not a frame start: drop
        else if (need > 0 && pn >= need) {
            pn = 0;
            if (chip == Chip.MICRO) avr109(); else if (v2) v2(need); else v1(need);
        }
    }

    private int u(int i) { return pk[i] & 0xFF; }

    private byte[] read(int len) {
        byte[] d = Arrays.copyOfRange(flash, Math.min(addr, flash.length), Math.min(addr, flash.length) + len);
        addr += len;
        return d;
    }

    private void write(int from, int len) {
        if (addr + len <= flash.length) System.arraycopy(pk, from, flash, addr, len);
        addr += len;
    }

    private int needV1() {
        int c = u(0);
        if (c == 0x55) return 4;
        if (c != 0x64 && c != 0x74) return 2;
        return pn < 3 ? 0 : c == 0x74 ? 5 : 5 + (u(1) << 8 | u(2));
    }

    private void v1(int len) {
        if (u(len - 1) != 0x20) { runFirmware(); return; }   // verifySpace failed: watchdog -> app
        int c = u(0), n = u(1) << 8 | u(2);
        send(usbOut, (byte) 0x14);
        if (c == 0x55) addr = (u(1) | u(2) << 8) * 2;
        else if (c == 0x64) { write(4, n); addr -= n; }
        else if (c == 0x74) { send(usbOut, read(n)); addr -= n; }
        else if (c == 0x75) send(usbOut, chip.sig);
        send(usbOut, (byte) 0x10);
        if (c == 0x51) runFirmware();
    }

    private int needV2() {
        if (u(0) != 0x1B || pn >= 5 && u(4) != 0x0E) return -1;
        return pn < 4 ? 0 : 6 + (u(2) << 8 | u(3));
    }

    private void v2(int len) {
        int ck = 0;
        for (int i = 0; i < len; i++) ck ^= u(i);
        if (ck != 0) return;
        int c = u(5), n = u(6) << 8 | u(7);
        byte[] body;
        if (c == 0x01) body = new byte[]{1, 0, 8, 'A', 'V', 'R', 'I', 'S', 'P', '_', '2'};
        else if (c == 0x1D) body = new byte[]{0x1D, 0, 0, 0, 0, u(9) == 0x30 && u(11) < 3 ? chip.sig[u(11)] : 0, 0};
        else if (c == 0x06) {
            addr = (int) (((long) u(6) << 24 | u(7) << 16 | u(8) << 8 | u(9)) & 0x7FFFFFFFL) * 2;
            body = new byte[]{6, 0};
        } else if (c == 0x13) { write(15, n); body = new byte[]{0x13, 0}; }
        else if (c == 0x14) {
            body = new byte[n + 3];
            body[0] = 0x14;
            System.arraycopy(read(n), 0, body, 2, n);
        } else body = new byte[]{(byte) c, (byte) (c == 0x10 || c == 0x11 ? 0 : 0xC9)};
        byte[] f = new byte[body.length + 6];
        f[0] = 0x1B;
        f[1] = pk[1];
        f[2] = (byte) (body.length >> 8);
        f[3] = (byte) body.length;
        f[4] = 0x0E;
        System.arraycopy(body, 0, f, 5, body.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        send(usbOut, f);
        if (c == 0x11) runFirmware();
    }

    private int needAvr109() {
        int c = u(0);
        if (c == 'A') return 3;
        if (c == 'g') return 4;
        return c != 'B' ? 1 : pn < 3 ? 0 : 4 + (u(1) << 8 | u(2));
    }

    private void avr109() {
        int c = u(0), n = u(1) << 8 | u(2);
        switch (c) {
            case 'S': send(usbOut, "CATERIN".getBytes(StandardCharsets.ISO_8859_1)); return;
            case 's': send(usbOut, chip.sig[2], chip.sig[1], chip.sig[0]); return;
            case 'b': send(usbOut, (byte) 'Y', (byte) 0, (byte) 128); return;
            case 'a': send(usbOut, (byte) 'Y'); return;
            case 'A': addr = n * 2; break;
            case 'e': Arrays.fill(flash, (byte) 0xFF); break;
            case 'B': if (u(3) == 'F') write(4, n); break;
            case 'g': send(usbOut, read(n)); return;
            case 'E': case 'P': case 'L': break;
            default: send(usbOut, (byte) '?'); return;
        }
        send(usbOut, (byte) '\r');
        if (c == 'E') runFirmware();
    }

    // ---- firmware ----

    private void firmware(int c, Parser p, LinkedBlockingQueue<Byte> out) {
        if (fw == Firmware.HUMANOID) { feed(p, c, out); return; }
        if (p.st > 0) {                                   // quad "P<ch><ddd>"
            if (c >= '0' && c <= '9') {
                p.line[4 - p.st] = (byte) c;
                if (--p.st == 0 && p.line[0] < '8') {
                    lines.add("P" + new String(p.line, 0, 4, StandardCharsets.ISO_8859_1));
                    tgt[p.line[0] - '0'] = Math.min(180, Integer.parseInt(new String(p.line, 1, 3, StandardCharsets.ISO_8859_1)));
                }
                return;
            }
            p.st = 0;
        }
        if ("FBLRSGIHJ".indexOf(c) >= 0) {
            drive.append((char) c);
            if (c == 'S' && fw == Firmware.QUAD) System.arraycopy(STAND, 0, tgt, 0, 8);
        } else if (c >= '0' && c <= '9') speed = c - '0';
        else if (fw == Firmware.QUAD) {
            if (c == 'P') p.st = 4;
            else if (c == 'X') println(out, (balance = !balance) ? "Balance ON" : "Balance OFF");
            else if (c == 'Y') println(out, "Balance direction " + ((balanceReversed = !balanceReversed) ? "reversed" : "normal"));
            else if (c == '?') println(out, "P:0.0 R:0.0 bal:" + (balance ? 1 : 0) + " spd:" + speed);
            else if (c == 'T') {
                for (int i = 1; i <= 8; i++) println(out, "Leg test: servo " + i);
                println(out, "Leg test done");
            }
        }
    }

    /** The sketch's feed(): ASCII lines and the binary pose frame. */
    private void feed(Parser p, int c, LinkedBlockingQueue<Byte> out) {
        long now = System.currentTimeMillis();
        if (p.st != 0 && now - p.last > 100) p.st = 0;   // stalled binary frame: resync
        p.last = now;
        switch (p.st) {
            case 0:
                if (c == 0xFF) p.st = 1;
                else if (c == '\n') {
                    if (!p.drop && p.len > 0) handleLine(new String(p.line, 0, p.len, StandardCharsets.ISO_8859_1), out);
                    p.drop = false;
                    p.len = 0;
                } else if (c == '\r' || p.drop) return;
                else if (p.len < 95) p.line[p.len++] = (byte) c;
                else { p.drop = true; p.len = 0; println(out, "ERR"); }
                return;
            case 1: p.st = c == 0xFE ? 2 : 0; return;
            case 2:
                if (c == 0 || c > 32) { p.st = 0; return; }
                p.n = c; p.i = 0; p.sum = 0; p.st = 3;
                return;
            case 3:
                p.buf[p.i++] = c;
                p.sum = (p.sum + c) & 0xFF;
                if (p.i >= p.n) p.st = 4;
                return;
            default:
                if (c == p.sum) { poseFrames++; for (int k = 0; k < p.n; k++) if (p.buf[k] != 255) setTarget(k, p.buf[k], 0); }
                p.st = 0;
        }
    }

    private void handleLine(String s, LinkedBlockingQueue<Byte> out) {
        lines.add(s);
        String a = s.substring(1);
        int n = 16 * cfgBoards;
        boolean ok;
        pos = 0;
        switch (s.charAt(0)) {
            case 'M': ok = tuples(a, 1, this::setTarget); break;
            case 'L': ok = tuples(a, 2, (i, x, y) -> {
                if (i >= n) return;
                x = clamp(x, 0, 180);
                y = clamp(y, 0, 180);
                lo[i] = Math.min(x, y);
                hi[i] = Math.max(x, y);
                tgt[i] = clamp(tgt[i], lo[i], hi[i]);
            }); break;
            case 'C': ok = tuples(a, 1, (i, x, y) -> { if (i < n) centre[i] = clamp(x, 0, 180); }); break;
            case 'U': ok = tuples(a, 2, (i, x, y) -> { }); break;   // pulse range: nothing to show here
            case 'H': ok = a.isEmpty(); for (int i = 0; ok && i < n; i++) if (active[i]) setTarget(i, centre[i], 0); break;
            case 'R': case 'S': ok = a.isEmpty(); break;           // targets stay as they are
            case 'V': ok = num(a) >= 0 && pos == a.length(); break;
            case 'K':
                ok = true;
                if (a.isEmpty()) println(out, "OK K " + cfgBaud + " " + cfgRx + " " + cfgTx + " " + cfgBoards);
                else {
                    long[] v = new long[4];
                    for (int k = 0; k < 4 && ok; k++) ok = (v[k] = num(a)) >= 0 && (k == 3 || at(a, ':'));
                    ok = ok && pos == a.length();
                    if (ok) config((int) v[0], (int) Math.min(255, v[1]), (int) Math.min(255, v[2]), (int) Math.min(255, v[3]), out);
                }
                break;
            case '?': ok = a.isEmpty(); if (ok) println(out, "OK v1 " + n + " " + cfgBoards); break;
            default: ok = false;
        }
        if (!ok) println(out, "ERR");
    }

    private void config(int baud, int rx, int tx, int boards, LinkedBlockingQueue<Byte> out) {
        boolean mega = chip == Chip.MEGA2560 || chip == Chip.MEGA1280;
        int pinMax = chip == Chip.MICRO ? 23 : mega ? 69 : 13;
        boolean rxOk = chip == Chip.MICRO ? Arrays.asList(8, 9, 10, 11, 14, 15, 16).contains(rx)
                : mega ? rx >= 10 && rx <= 15 || rx >= 50 && rx <= 53 || rx >= 62 : rx >= 2;
        if (!(rxOk && rx >= 2 && rx <= pinMax && tx >= 2 && tx <= pinMax && rx != tx
                && boards >= 1 && boards <= 2 && baud >= 1200 && baud <= 115200)) {
            println(out, "ERR");
            return;
        }
        cfgBaud = baud; cfgRx = rx; cfgTx = tx; cfgBoards = boards;   // USB keeps its baud until a reset
        println(out, "OK K");
    }

    private void setTarget(int i, int deg, int unused) {
        if (i >= 16 * cfgBoards) return;
        tgt[i] = clamp(clamp(deg, 0, 180), lo[i], hi[i]);
        active[i] = true;
    }

    private static int clamp(int v, int a, int b) { return Math.max(a, Math.min(b, v)); }

    /** The sketch's parseTuples(): applies each tuple as it goes. */
    private boolean tuples(String s, int nVals, Tuple fn) {
        if (s.isEmpty()) return false;
        while (pos < s.length()) {
            long i = num(s), a, b = 0;
            if (i < 0 || !at(s, ':') || (a = num(s)) < 0) return false;
            if (nVals == 2 && (!at(s, ':') || (b = num(s)) < 0)) return false;
            fn.apply((int) Math.min(i, 255), (int) Math.min(a, 30000), (int) Math.min(b, 30000));
            if (at(s, ',')) { if (pos == s.length()) return false; }
            else if (pos < s.length()) return false;
        }
        return true;
    }

    /** The sketch's parseNum() at pos: digits, -1 if none or above 9999999. */
    private long num(String s) {
        if (pos >= s.length() || s.charAt(pos) < '0' || s.charAt(pos) > '9') return -1;
        long v = 0;
        while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9')
            if ((v = v * 10 + (s.charAt(pos++) - '0')) > 9999999L) return -1;
        return v;
    }

    private boolean at(String s, char c) {
        if (pos >= s.length() || s.charAt(pos) != c) return false;
        pos++;
        return true;
    }
}

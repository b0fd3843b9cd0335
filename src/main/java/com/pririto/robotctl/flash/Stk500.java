package com.pririto.robotctl.flash;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * STK500v1 client for the Optiboot bootloader on ATmega328/328P boards.
 *
 * Packet framing: CMD {@code <params>} SPACE. Replies: INSYNC {@code <data>} OK.
 */
public final class Stk500 {

    // Protocol bytes
    static final int STK_GET_SYNC        = 0x30;
    static final int STK_LEAVE_PROGMODE  = 0x51;
    static final int STK_ENTER_PROGMODE  = 0x50;
    static final int STK_LOAD_ADDRESS    = 0x55;
    static final int STK_PROG_PAGE       = 0x64;
    static final int STK_READ_PAGE       = 0x74;
    static final int STK_READ_SIGN       = 0x75;
    static final int CRC_EOP             = 0x20;   // end of packet
    static final int STK_INSYNC          = 0x14;
    static final int STK_OK              = 0x10;

    /** ATmega328/328P flash page: 64 words = 128 bytes. */
    public static final int PAGE_SIZE = 128;
    /** 32 KB flash minus the 512-byte bootloader. */
    public static final int MAX_FLASH = 32256;

    public static final class Result {
	public final int bytes;      // image size
	public final int pages;
	    public final String signature;
	    public final long millis;
	    Result(int b, int p, String s, long m)
	    { bytes = b; pages = p; signature = s; millis = m; }
    }

    /** Receives progress + human-readable phase lines on the calling thread. */
    public interface Listener {
	void log(String line);
	void progress(int donePages, int totalPages);
    }

    /**
     * Full flow: reset + sync → lockstep → program (signature → enter progmode →
     * write all pages → verify by read → leave progmode). {@code image}'s first
     * {@code size} bytes are flashed.
     * Throws IOException with a user-ready message on any failure.
     */
    public static Result flash(SerialIo io, byte[] image, int size, boolean verify, Listener l)
	    throws IOException {
	// Reset and sync, retrying a few times since stray bytes may be queued.
	boolean synced = false;
	for (int i = 0; i < 3 && !synced; i++) {
	    l.log(i == 0 ? "Resetting the board (DTR/RTS)…" : "Reset + sync retry " + (i + 1) + "");
	    reset(io);
	    synced = trySync(io, 5);
	}
	if (!synced) {
	    throw new IOException("no reply from the bootloader — is this an Uno with Optiboot (115200)? "
		    + "Try 57600 for old boards, check the cable is a data cable and that the board resets (LED blink) when connecting");
	}
	lockstep(io);
	return program(io, image, size, verify, l);
    }

    /**
     * Re-establishes STK lockstep after a botched exchange: drain whatever
     * trailed in (late echoes, idle noise) until a full GET_SYNC round-trips
     * cleanly, so the NEXT command starts from a known framing position.
     */
    public static void lockstep(SerialIo io) throws IOException
    {
	for (int i = 0; i < 4; i++) {
	    drain(io, 120);
	    io.write(new byte[]{ (byte)STK_GET_SYNC, (byte)CRC_EOP });
	    byte[] r = readN(io, 2, 300);
	    if (r != null && (r[0] & 0xff) == STK_INSYNC && (r[1] & 0xff) == STK_OK) {
		// Drain new stray bytes (like echos)
		if (io.read(new byte[16], 120) <= 0)
		    return;   // stream in lockstep
	    }
	    // keep going: the previous break ditched a reply that is still in flight.
	}
    }

    /**
     * The programming steps, assuming the bootloader is already in STK500
     * lockstep (a fresh post-reset port, or right after {@link #lockstep}):
     * signature → enter progmode → page writes → verify → leave progmode.
     */
    public static Result program(SerialIo io, byte[] image, int size, boolean verify, Listener l)
	    throws IOException {
	long t0 = System.currentTimeMillis();
	if (size <= 0)
	    throw new IOException("empty image");
	if (size > MAX_FLASH)
	    throw new IOException("image is " + size + " bytes; Optiboot allows " + MAX_FLASH);

	// Signature first — wrong chip must never get a flash write.
	byte[] sig = signature(io);
	String sigHex = String.format(Locale.ROOT, "%02X %02X %02X",
		sig[0] & 0xff, sig[1] & 0xff, sig[2] & 0xff);
	l.log("Device signature " + sigHex + describeSignature(sig));
	boolean atmega328 = (sig[0] == (byte)0x1E && sig[1] == (byte)0x95
		&& (sig[2] == (byte)0x0F || sig[2] == (byte)0x14));
	if (!atmega328)
	    throw new IOException("not an ATmega328/328P (signature " + sigHex + ") — this firmware"
		    + " is for the Uno");

	simple(io, STK_ENTER_PROGMODE, "enter programming mode");

	int pages = (size + PAGE_SIZE - 1) / PAGE_SIZE;
	l.log("Writing " + size + " bytes in " + pages + " pages…");
	byte[] page = new byte[PAGE_SIZE];
	for (int p = 0, off = 0; p < pages; p++, off += PAGE_SIZE) {
	    Arrays.fill(page, (byte)0xFF);      // erased-flash fill for a partial tail page
	    System.arraycopy(image, off, page, 0, Math.min(PAGE_SIZE, size - off));
	    loadAddress(io, off);
	    progPage(io, page);
	    l.progress(p + 1, verify ? pages * 2 : pages);
	}

	if (verify) {
	    l.log("Verifying…");
	    for (int p = 0, off = 0; p < pages; p++, off += PAGE_SIZE) {
		loadAddress(io, off);
		byte[] got = readPage(io, PAGE_SIZE);
		for (int i = 0, n = Math.min(PAGE_SIZE, size - off); i < n; i++)
		    if (got[i] != image[off + i])
			throw new IOException(String.format(Locale.ROOT,
				"verify failed at 0x%04X: wrote %02X read %02X",
				off + i, image[off + i] & 0xff, got[i] & 0xff));
		l.progress(pages + p + 1, pages * 2);
	    }
	}

	simple(io, STK_LEAVE_PROGMODE, "leave programming mode");
	Result res = new Result(size, pages, sigHex, System.currentTimeMillis() - t0);
	l.log(String.format(Locale.ROOT, "Done: %d bytes, %d pages, %.1f s",
		res.bytes, res.pages, res.millis / 1000.0));
	return res;
    }

    /** Pulses DTR/RTS to reset the board into its bootloader. */
    public static void reset(SerialIo io) throws IOException
    {
	io.setDtrRts(false);
	sleep(250);
	io.setDtrRts(true);
	sleep(50);
	drain(io, 300);   // bootloader chatter before the first command
    }

    public static void drain(SerialIo io, int durationMs) throws IOException {
	byte[] scratch = new byte[64];
	long end = System.currentTimeMillis() + durationMs;
	while (System.currentTimeMillis() < end) {
	    if (io.read(scratch, 50) <= 0)
		break;
	}
    }

    /**
     * Up to {@code attempts} GET_SYNC round-trips; between failures the input
     * is drained (stray late sync-CRCs and bootloader chatter) and sync is
     * re-tried after a short pause — so one corrupted reply never dooms a flash.
     */
    public static boolean trySync(SerialIo io, int attempts) throws IOException {
	for (int i = 0; i < attempts; i++) {
	    io.write(new byte[]{ (byte)STK_GET_SYNC, (byte)CRC_EOP });
	    byte[] r = readN(io, 2, 300);
	    if (r != null && (r[0] & 0xff) == STK_INSYNC && (r[1] & 0xff) == STK_OK)
	    {return true;}
	    drain(io, 100);      // Let bootloader last packets pass
	    sleep(50);
	}
	return false;
    }

    /**
     * READ_SIGN reply: INSYNC sig0 sig1 sig2 OK — 5 bytes.
     * Retried a few times, re-establishing lockstep between attempts.
     */
    static byte[] signature(SerialIo io) throws IOException
    {
	IOException last = null;
	for (int i = 0; i < 3; i++) {
	    if (i > 0)
		lockstep(io);
	    io.write(new byte[]{ (byte)STK_READ_SIGN, (byte)CRC_EOP });
	    byte[] r = readN(io, 5, 1000);
	    if (r != null && (r[0] & 0xff) == STK_INSYNC && (r[4] & 0xff) == STK_OK)
		return new byte[]{ r[1], r[2], r[3] };
	    last = new IOException("bad reply to READ_SIGN "
		    + (r == null ? "(timeout)" : "(got " + hexOf(r) + ")"));
	}
	throw last;
    }

    static String hexOf(byte[] b) {
	StringBuilder sb = new StringBuilder();
	for (byte x : b) {
	    if (sb.length() > 0) sb.append(' ');
	    sb.append(String.format(Locale.ROOT, "%02X", x & 0xff));
	}
	return sb.toString();
    }

    static void simple(SerialIo io, int cmd, String what) throws IOException {
	io.write(new byte[]{ (byte)cmd, (byte)CRC_EOP });
	expectOk(io, what, 1000);
    }

    static void loadAddress(SerialIo io, int byteAddr) throws IOException {
	io.write(new byte[]{ (byte)STK_LOAD_ADDRESS, (byte)((byteAddr >> 1) & 0xff), (byte)((byteAddr >> 9) & 0xff), (byte)CRC_EOP });
	expectOk(io, "load address 0x" + Integer.toHexString(byteAddr), 1000);
    }

    /** PROG_PAGE: page write with explicit length + 'F' memtype, EOP trailer. */
    static void progPage(SerialIo io, byte[] page) throws IOException {
	byte[] out = new byte[4 + page.length + 1];
	out[0] = (byte)STK_PROG_PAGE;
	out[1] = (byte)((page.length >> 8) & 0xff);
	out[2] = (byte)(page.length & 0xff);
	out[3] = 'F';                       // flash
	System.arraycopy(page, 0, out, 4, page.length);
	out[out.length - 1] = (byte)CRC_EOP;
	io.write(out);
	expectOk(io, "program page", 2000);
    }

    /** READ_PAGE reply: INSYNC data[size] OK. */
    static byte[] readPage(SerialIo io, int size) throws IOException {
	io.write(new byte[]{ (byte)STK_READ_PAGE, (byte)((size >> 8) & 0xff), (byte)(size & 0xff), 'F', (byte)CRC_EOP });
	byte[] r = readN(io, size + 2, 2000);
	if (r == null || (r[0] & 0xff) != STK_INSYNC || (r[size + 1] & 0xff) != STK_OK)
	    throw new IOException("bad reply to READ_PAGE");
	byte[] data = new byte[size];
	System.arraycopy(r, 1, data, 0, size);
	return data;
    }

    // --- optiboot status: 0x14 0x10 ---------------

    public static void expectOk(SerialIo io, String what, int timeoutMs) throws IOException {
	byte[] r = readN(io, 2, timeoutMs);
	if (r == null)
	    throw new IOException("timeout waiting for " + what);
	if ((r[0] & 0xff) != STK_INSYNC || (r[1] & 0xff) != STK_OK)
	    throw new IOException(String.format(Locale.ROOT,
		    "%s: bootloader answered %02X %02X", what, r[0] & 0xff, r[1] & 0xff));
    }

    /** Exactly {@code n} bytes within the timeout, or null. */
    public static byte[] readN(SerialIo io, int n, int timeoutMs) throws IOException {
	byte[] out = new byte[n];
	long end = System.currentTimeMillis() + timeoutMs;
	int got = 0;
	while (got < n) {
	    long left = end - System.currentTimeMillis();
	    if (left <= 0)
		return null;
	    byte[] chunk = new byte[n - got];
	    int r = io.read(chunk, (int)Math.min(left, 200));
	    if (r > 0) {
		System.arraycopy(chunk, 0, out, got, r);
		got += r;
	    }
	}
	return out;
    }

    private static String describeSignature(byte[] sig) {
	if (sig[0] == (byte)0x1E && sig[1] == (byte)0x95 && sig[2] == (byte)0x0F) return " (ATmega328P)";
	if (sig[0] == (byte)0x1E && sig[1] == (byte)0x95 && sig[2] == (byte)0x14) return " (ATmega328)";
	if (sig[0] == (byte)0x1E && sig[1] == (byte)0x97 && sig[2] == (byte)0x03) return " (ATmega1280)";
	if (sig[0] == (byte)0x1E && sig[1] == (byte)0x98 && sig[2] == (byte)0x01) return " (ATmega2560)";
	return "";
    }

    private static void sleep(int ms) {
	try { Thread.sleep(ms); } catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
    }

    private Stk500() {}
}

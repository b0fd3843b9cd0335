/*
 * Drives an AVR109 bootloader over a SerialIo, using Stk500's readN and drain helpers for every
 * timed read. probe sends the id request until a 7-byte reply arrives. program checks the size and
 * the signature, asks for a block size, erases the chip, then writes the image block by block,
 * each block preceded by an address command. It can then read each block back and compare it, and
 * it reports progress through the listener. The field blockSize is shared state across calls, and
 * exit leaves the bootloader afterwards.
 */
package com.pririto.robotctl.flash;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * AVR109 bootloader client for ATmega32U4 boards (Caterina).
 *
 * Single-character commands, flash loaded in fixed blocks, CR as the reply
 * terminator. This class assumes the bootloader is already running.
 */
public final class Avr109 {

    /** ATmega32U4 application flash limit (28 KB). */
    public static final int MAX_FLASH = 28 * 1024;

    /** Asks for the bootloader's software id (7 bytes); true as soon as one arrives. */
    public boolean probe(int attempts) throws IOException {
        // Each attempt drains stale input for 80 ms before sending, so leftover bytes are not
        // taken as the 7-byte id; zero attempts returns false without writing.
        for (int i = 0; i < attempts; i++) {
            Stk500.drain(io, 80);
            io.write(new byte[]{'S'});
            if (Stk500.readN(io, 7, 700) != null) return true;
        }
        return false;
    }

    /** Reads the 3 signature bytes; the bootloader sends them in reverse order. */
    public byte[] signature() throws IOException {
        io.write(new byte[]{'s'});
        byte[] raw = Stk500.readN(io, 3, 1000);
        if (raw == null) throw new IOException("no reply to AVR109 signature request");
        return new byte[]{raw[2], raw[1], raw[0]};
    }

    private void expectCr(String what, int timeoutMs) throws IOException {
        byte[] b = Stk500.readN(io, 1, timeoutMs);
        // A null from readN means the timeout ran out; any other byte goes into the message as two
        // hex digits, e.g. 0x3F gives "3F".
        if (b == null || b[0] != '\r') {
            throw new IOException(what + "" + (b == null ? "(timeout)"
                    : String.format(Locale.ROOT, "%02X", b[0] & 0xff)));
        }
    }

    private void readBlockSizeCmd() throws IOException {
        io.write(new byte[]{'b'});
        byte[] r = Stk500.readN(io, 3, 1000);
        if (r != null && r[0] == 'Y') {
            // Big-endian size from bytes 1 and 2, e.g. 0x00 0x80 gives 128; a reply without 'Y',
            // or a value outside 64..256, keeps the earlier blockSize.
            int n = ((r[1] & 0xff) << 8) | (r[2] & 0xff);
            if (n >= 64 && n <= 256) blockSize = n;          // sanity range for a bootloader block
        }
    }

    private void setAddress(int byteAddress) throws IOException {
        // Sends the word address, high byte first, e.g. byte offset 384 is word 192 and goes out
        // as 0x00 0xC0.
        io.write(new byte[]{'A', (byte) ((byteAddress >> 9) & 0xff), (byte) ((byteAddress >> 1) & 0xff)});
        expectCr("set address", 1000);
    }

    /**
     * Signature check → erase → block-load the image → (verify by block-read).
     */
    public Stk500.Result program(byte[] flash, int size, boolean verify, Stk500.Listener l) throws IOException {
        long t0 = System.currentTimeMillis();
        if (size <= 0) throw new IOException("empty image");
        if (size > MAX_FLASH) throw new IOException("image is " + size + " bytes; Caterina allows " + MAX_FLASH);

        // Signature first — a wrong chip never gets erased or written.
        byte[] sig = signature();
        String sigHex = String.format(Locale.ROOT, "%02X %02X %02X",
                sig[0] & 0xff, sig[1] & 0xff, sig[2] & 0xff);
        boolean known = (sig[0] == (byte) 0x1e && sig[1] == (byte) 0x95 && sig[2] == (byte) 0x87);
        l.log("Device signature " + sigHex + (known ? " (ATmega32U4)" : ""));
        if (!known) {
            throw new IOException("not an ATmega32U4 (signature " + sigHex + ")");
        }

        readBlockSizeCmd();

	io.write(new byte[]{'e'});                    // chip erase
        expectCr("erase", 8000);

	// Ceiling division: size 300 with blocks of 128 gives 3 blocks, the last holding 44 image
	// bytes and 84 bytes of padding.
	int totalBlocks = (size + blockSize - 1) / blockSize;
        l.log("Writing " + size + " bytes in " + totalBlocks + " blocks (AVR109, " + blockSize + "");
        byte[] block = new byte[blockSize];
	for (int i = 0, off = 0; i < totalBlocks; i++, off += blockSize) {
            Arrays.fill(block, (byte) 0xFF);              // erased flash pads past the image
	    System.arraycopy(flash, off, block, 0, Math.min(blockSize, size - off));

            setAddress(off);      
            byte[] cmd = new byte[4 + blockSize];
            cmd[0] = 'B';                                     // block load into flash
            cmd[1] = (byte) ((blockSize >> 8) & 0xff);
            cmd[2] = (byte) (blockSize & 0xff);
            cmd[3] = 'F';
            System.arraycopy(block, 0, cmd, 4, blockSize);

	    io.write(cmd);
	    expectCr("write block " + i, 5000);
	    // When verifying, the total is doubled, so writing fills the first half of the bar and
	    // verification the second.
	    l.progress(i + 1, verify ? totalBlocks * 2 : totalBlocks);
        }

        if (verify) {
            l.log("Verifying…");
	    for (int i = 0, off = 0; i < totalBlocks; i++, off += blockSize) {
                setAddress(off);
		io.write(new byte[]{'g', (byte) ((blockSize >> 8) & 0xff), (byte) (blockSize & 0xff), 'F'});
		byte[] got = Stk500.readN(io, blockSize, 5000);
                if (got == null) throw new IOException("read block " + i + " timed out");
		// Only the image bytes of each block are compared, so the 0xFF padding of the last block
		// is never checked.
		for (int j = 0, n = Math.min(blockSize, size - off); j < n; j++)
		    if (got[j] != flash[off + j])
                        throw new IOException(String.format(Locale.ROOT,
                                "verify failed at 0x%04X: wrote %02X read %02X",
                                off + j, flash[off + j] & 0xff, got[j] & 0xff));
		l.progress(totalBlocks + i + 1, totalBlocks * 2);
            }
        }

	// The pages field of the result carries the block count.
	Stk500.Result res = new Stk500.Result(size, totalBlocks, sigHex, System.currentTimeMillis() - t0);
	l.log(String.format(Locale.ROOT, "Done: %d bytes, %d blocks, %.1f s",
		res.bytes, res.pages, res.millis / 1000.0));
        return res;
    }

    /** Leaves the bootloader. */
    public void exit() throws IOException {
        io.write(new byte[]{'E'});
        expectCr("exit bootloader", 2000);
    }

    // state
    private final SerialIo io;
    /**
     * Used whenever the 'b' reply is missing or out of range, and also for the command lengths in
     * both loops.
     */
    private int blockSize = 128;
    public Avr109(SerialIo io) { this.io = io; }
}

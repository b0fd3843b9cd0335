/*
 * Writes a firmware image into flash through an STK500v2 programmer over a SerialIo link, one page
 * at a time, and can read each page back to compare it with the image. program reads the
 * signature, enters programming mode, sends loadAddress and programPage for every page, optionally
 * loads and reads every page again, then leaves programming mode. Every request goes through
 * command, which calls exchange up to twice. exchange frames the body and scans the input for the
 * matching reply under one deadline. The seq field is shared state: each exchange advances it, and
 * replies carrying another number are skipped.
 */
package com.pririto.robotctl.flash;

import java.io.IOException;

/**
 * STK500v2 programmer protocol. Sends binary frames:
 *
 * <pre>
 *   0x1B SEQ SIZE_HI SIZE_LO 0x0E [BODY...] CHECKSUM
 * </pre>
 *
 * CHECKSUM is the XOR of every preceding byte. SIZE is the body length.
 * The body's first byte selects the command. Writes are page-sized.
 */
public final class Stk500v2 {
    /**
     * Both the write and the verify loops cut the image into chunks of this size, and verify asks
     * readPage for exactly this many bytes.
     */
    public static final int PAGE_SIZE = 256;

    private static final int MESSAGE_START = 0x1B;
    private static final int TOKEN = 0x0E;

    // STK500v2 command codes
    private static final int CMD_SIGN_ON = 0x01;
    private static final int CMD_LOAD_ADDRESS = 0x06;
    private static final int CMD_ENTER_PROGMODE = 0x10;
    private static final int CMD_LEAVE_PROGMODE = 0x11;
    private static final int CMD_PROGRAM_FLASH = 0x13;
    private static final int CMD_READ_FLASH = 0x14;
    private static final int CMD_SPI_MULTI = 0x1D;

    private static final int STATUS_OK = 0x00;

    private final SerialIo io;
    /**
     * Sequence number of the most recent frame, kept in 0..255; it starts at 0, so the first frame
     * carries 1.
     */
    private int seq;

    public Stk500v2(SerialIo io) {
        this.io = io;
    }

    /** Sign-on handshake, tried up to {@code attempts} times. */
    public boolean trySignOn(int attempts) throws IOException {
        // Returns true on the first reply of at least three bytes. A failed try calls Stk500.drain
        // with 80 before the next one. When attempts is zero or negative, or every try fails, it
        // returns false.
        for (int i = 0; i < attempts; i++) {
            try {
                byte[] pkt = command(new byte[]{CMD_SIGN_ON}, 400, false);
                if (pkt.length >= 3) return true;
            } catch (IOException ignored) {
                Stk500.drain(io, 80);
            }
        }
        return false;
    }

    /** Reads the three device signature bytes. */
    public byte[] signature() throws IOException {
        byte[] sig = new byte[3];
        for (int i = 0; i < 3; i++) {
            // Each request differs only in the index byte i, and the sixth reply byte becomes
            // signature byte i.
            byte[] pkt = command(new byte[]{CMD_SPI_MULTI, 4, 4, 0, 0x30, 0x00, (byte) i, 0x00}, 1000, true);
            if (pkt.length < 6) throw new IOException("short SPI_MULTI reply");
            sig[i] = pkt[5];
        }
        return sig;
    }

    public void enterProgmode() throws IOException {
        // The reply is ignored, because exchange already throws on a non-OK status, so a normal
        // return means the programmer accepted.
        command(new byte[]{CMD_ENTER_PROGMODE, (byte) 0xC8, 0x64, 0x19, 0x20, 0x00, 0x53, 0x03, (byte) 0xAC, 0x53, 0x00, 0x00}, 2000, false);
    }

    public void leaveProgmode() throws IOException {
        command(new byte[]{CMD_LEAVE_PROGMODE, 0x01, 0x01}, 2000, false);
    }

    /** Sets the next flash read/write address. STK500v2 counts 16-bit words. */
    public void loadAddress(int byteAddress) throws IOException {
        // The right shift turns bytes into words, so an odd address loses its low bit. For
        // example, byteAddress 0x20000 gives word 0x10000, and the bytes sent are 0x80, 0x01,
        // 0x00, 0x00.
        long word = byteAddress >> 1;
        byte high = (byte) ((word >> 24) & 0xFF);
        // Bit 7 is set for word addresses of 64K and above.
        if (word >= 0x10000L) high |= 0x80;
        command(new byte[]{
                CMD_LOAD_ADDRESS,
                high,
                (byte) ((word >> 16) & 0xFF),
                (byte) ((word >> 8) & 0xFF),
                (byte) (word & 0xFF)}, 1000, false);
    }

    /** Writes one page with a fixed block of programming parameters. */
    public void programPage(byte[] page) throws IOException {
        // The body is ten header bytes followed by the data. Bytes 1 and 2 give the data length
        // big-endian, so a 256-byte page sends 0x01 0x00. The rest of the header is the same
        // constant block for every page.
        byte[] body = new byte[10 + page.length];
        body[0] = CMD_PROGRAM_FLASH;
        body[1] = (byte) ((page.length >> 8) & 0xFF);
        body[2] = (byte) (page.length & 0xFF);
        body[3] = (byte) 0xC1;
        body[4] = 0x0A;
        body[5] = 0x40;
        body[6] = 0x4C;
        body[7] = 0x20;
        body[8] = 0x00;
        body[9] = 0x00;
        System.arraycopy(page, 0, body, 10, page.length);
        command(body, 5000, false);
    }

    /** Reads {@code length} flash bytes from the current address. */
    public byte[] readPage(int length) throws IOException {
        // The requested length is sent big-endian in two bytes, followed by one fixed byte.
        byte[] pkt = command(new byte[]{CMD_READ_FLASH, (byte) ((length >> 8) & 0xFF), (byte) (length & 0xFF), 0x20}, 5000, false);
        // Reply: CMD, STATUS, data[length]
        if (pkt.length < 2 + length) {
            throw new IOException("short READ_FLASH reply (" + pkt.length + " bytes)");
        }
        // Drops the command and status bytes and returns exactly length data bytes; any extra
        // reply bytes are ignored.
        return java.util.Arrays.copyOfRange(pkt, 2, 2 + length);
    }

    public Stk500.Result program(byte[] image, int length, int capacity,
                                 boolean verify, Stk500.Listener listener)
            throws IOException {
        long started = System.currentTimeMillis();
        // Both checks run before any traffic, so a bad length never reaches the device.
        if (length <= 0) throw new IOException("empty image");
        if (length > capacity) {
            throw new IOException("image is " + length + " bytes; this board allows " + capacity);
        }

        byte[] sig = signature();
        String signature = String.format(java.util.Locale.ROOT,
                "%02X %02X %02X", sig[0] & 0xFF, sig[1] & 0xFF, sig[2] & 0xFF);
        listener.log("Device signature " + signature);

        enterProgmode();

        // Rounds up to whole pages: a length of 600 gives 3 pages, and the last page holds 88
        // image bytes.
        int pages = (length + PAGE_SIZE - 1) / PAGE_SIZE;
        listener.log("Writing " + length + " bytes in " + pages + "");
        byte[] buf = new byte[PAGE_SIZE];
        for (int p = 0; p < pages; p++) {
            int addr = p * PAGE_SIZE;
            // buf is reused for every page, so it is refilled with 0xFF each time. Otherwise the
            // unused tail of the last page would carry bytes left from the page before.
            java.util.Arrays.fill(buf, (byte) 0xFF);
            System.arraycopy(image, addr, buf, 0, Math.min(PAGE_SIZE, length - addr));
            loadAddress(addr);
            programPage(buf);
            // With verify on, the total is doubled, so the write phase reports the first half and
            // the verify loop the second half.
            listener.progress(p + 1, verify ? pages * 2 : pages);
        }

        if (verify) {
            listener.log("Verifying\u2026");
            for (int p = 0; p < pages; p++) {
                int addr = p * PAGE_SIZE;
                loadAddress(addr);
                byte[] back = readPage(PAGE_SIZE);
                // Compares only real image bytes; the 0xFF padding of the last page is not
                // checked.
                int len = Math.min(PAGE_SIZE, length - addr);
                for (int i = 0; i < len; i++) {
                    if (back[i] != image[addr + i]) {
                        throw new IOException(String.format(java.util.Locale.ROOT,
                                "verify failed at 0x%05X: wrote %02X read %02X",
                                addr + i, image[addr + i] & 0xFF, back[i] & 0xFF));
                    }
                }
                listener.progress(pages + p + 1, pages * 2);
            }
        }

        leaveProgmode();
        long ms = System.currentTimeMillis() - started;
        listener.log(String.format(java.util.Locale.ROOT, "Done: %d bytes, %d pages, %.1f s",
                length, pages, ms / 1000.0));
        return new Stk500.Result(length, pages, signature, ms);
    }

    /** Builds, sends and awaits one STK500v2 message, with one retry. */
    private byte[] command(byte[] body, int timeoutMs, boolean wantBody) throws IOException {
        // The second failure's exception is rethrown, after Stk500.drain has been called with 100
        // following each failure. Because exchange advances seq, the retry goes out under a new
        // sequence number.
        IOException last = null;
        for (int retry = 0; retry < 2; retry++) {
            try {
                return exchange(body, timeoutMs, wantBody);
            } catch (IOException e) {
                last = e;
                Stk500.drain(io, 100);
            }
        }
        throw last;
    }

    private byte[] exchange(byte[] body, int timeoutMs, boolean wantBody) throws IOException {
        // Wraps from 255 back to 0.
        seq = (seq + 1) & 0xFF;
        byte[] msg = new byte[body.length + 6];
        msg[0] = (byte) MESSAGE_START;
        msg[1] = (byte) seq;
        msg[2] = (byte) ((body.length >> 8) & 0xFF);
        msg[3] = (byte) (body.length & 0xFF);
        msg[4] = (byte) TOKEN;
        System.arraycopy(body, 0, msg, 5, body.length);
        // XORs header and body. For body {0x01} with seq 1, the frame is 1B 01 00 01 0E 01 and the
        // checksum is 0x14.
        int sum = 0;
        for (int i = 0; i < msg.length - 1; i++) sum ^= msg[i] & 0xFF;
        msg[msg.length - 1] = (byte) sum;
        io.write(msg);

        // One deadline covers the whole reply, including skipped stale frames, so skipping does
        // not extend the wait.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int b = readByte(deadline);
            // Compared unsigned, because readByte returns 0..255.
            if (b != MESSAGE_START) continue; // resync on the header byte
            int rseq = readByte(deadline);
            int hi = readByte(deadline);
            int lo = readByte(deadline);
            if (readByte(deadline) != TOKEN) continue;
            int size = (hi << 8) | lo;
            // A size of at least 2 guarantees that pkt[0] and pkt[1] exist for the command and
            // status checks below.
            if (size < 2 || size > 300) continue;
            byte[] pkt = new byte[size];
            int check = MESSAGE_START ^ rseq ^ hi ^ lo ^ TOKEN;
            for (int i = 0; i < size; i++) {
                pkt[i] = (byte) readByte(deadline);
                check ^= pkt[i] & 0xFF;
            }
            // A bad checksum throws rather than resyncing, leaving recovery to the retry in
            // command.
            if ((check & 0xFF) != readByte(deadline)) {
                throw new IOException("STK500v2 frame checksum error");
            }
            // A stale frame is dropped only after its whole body and checksum are read, so the
            // scan resumes at the next frame.
            if (rseq != seq) continue; // reply to an earlier request
            if ((pkt[0] & 0xFF) != (body[0] & 0xFF)) {
                throw new IOException("STK500v2 answered a different command");
            }
            int status = pkt[1] & 0xFF;
            if (status != STATUS_OK) {
                throw new IOException(String.format(java.util.Locale.ROOT,
                        "STK500v2 command %02X failed with status %02X",
                        body[0] & 0xFF, status));
            }
            return pkt;
        }
    }

    private int readByte(long deadline) throws IOException {
        byte[] one = new byte[1];
        while (true) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) throw new IOException("STK500v2 reply timeout");
            // Waits at most 200 ms per read, rechecking the deadline between reads.
            if (io.read(one, (int) Math.min(remaining, 200)) == 1) return one[0] & 0xFF;
        }
    }
}

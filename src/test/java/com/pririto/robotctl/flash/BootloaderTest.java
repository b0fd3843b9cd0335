/*
 * Flashes the same 300 random bytes through each bootloader client (STK500v1 on an Uno, STK500v2
 * on a Mega 2560, AVR109 on a Micro), talking to a Board model over a SerialIo adapter, then
 * compares the board's flash. The listener keeps log lines in order and the last progress pair,
 * which assertFlash requires to have reached its total. assertFails checks the IOException message
 * of calls that must be refused.
 */
package com.pririto.robotctl.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.Board;
import standin.Board.Chip;

/** Each bootloader client against the stand-in board's bootloader, with a 3-page image and verify. */
public class BootloaderTest {
    private final List<String> log = new ArrayList<>();
    private int done, total;
    private final Stk500.Listener l = new Stk500.Listener() {
        @Override public void log(String line) { log.add(line); }
        @Override public void progress(int d, int t) { done = d; total = t; }
    };
    /**
     * Seed 7 gives the same image on every run; 300 bytes fill three 128-byte pages, padded to
     * 384, or two 256-byte pages on the Mega, padded to 512.
     */
    private final byte[] image = new byte[300];
    { new Random(7).nextBytes(image); }

    /**
     * The board's baud is set before the adapter is handed back, and DTR and RTS are always driven
     * together.
     */
    private static SerialIo io(Board b, int baud) {
        b.setBaud(baud);
        return new SerialIo() {
            @Override public void write(byte[] d) { b.fromHost(d, 0, d.length); }
            @Override public int read(byte[] buf, int ms) { return b.toHost(buf, ms); }
            @Override public void setDtrRts(boolean on) { b.setDtrRts(on, on); }
        };
    }

    /** The image, then erased flash up to the end of the last page. */
    private void assertFlash(Board b, int pageEnd) {
        // copyOf pads past the image with zeros, so the bytes from 300 up to pageEnd are refilled
        // with 0xFF as erased flash; for pageEnd 384 that is bytes 300..383.
        byte[] want = Arrays.copyOf(image, pageEnd);
        Arrays.fill(want, image.length, pageEnd, (byte) 0xFF);
        assertArrayEquals(want, Arrays.copyOf(b.flash(), pageEnd));
        assertEquals(total, done);
    }

    /**
     * Passes only when the call throws an IOException with exactly this message; returning
     * normally fails, and any other exception propagates.
     */
    private static void assertFails(String message, IoCall call) {
        try {
            call.run();
            throw new AssertionError("no failure: " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private interface IoCall { void run() throws IOException; }

    @Test public void stk500v1OptibootSyncsSignsWritesAndVerifiesWordAddressedPages() throws IOException {
        Board b = new Board(Chip.UNO, Board.Firmware.HUMANOID);
        SerialIo io = io(b, 115200);
        Stk500.Result r = Stk500.flash(io, image, image.length, true, l);
        assertEquals("1E 95 0F", r.signature);
        assertEquals(3, r.pages);
        assertEquals(Arrays.asList("Resetting the board (DTR/RTS)…", "Device signature 1E 95 0F (ATmega328P)",
                "Writing 300 bytes in 3 pages…", "Verifying…"), log.subList(0, 4));
        assertTrue(log.get(4), log.get(4).startsWith("Done: 300 bytes, 3 pages, "));
        assertFlash(b, 384);
        assertFails("empty image", () -> Stk500.program(io, image, 0, true, l));
        // One byte over the 32256-byte limit is refused, and the message gives both sizes.
        assertFails("image is 32257 bytes; Optiboot allows 32256", () -> Stk500.program(io, new byte[32257], 32257, true, l));
    }

    @Test public void stk500v2SignsOnReadsTheSignatureBySpiAndWritesAbove64kWords() throws IOException {
        Board b = new Board(Chip.MEGA2560, Board.Firmware.HUMANOID);
        SerialIo io = io(b, 115200);
        Stk500v2 v2 = new Stk500v2(io);
        Stk500.reset(io);
        assertTrue(v2.trySignOn(3));
        assertArrayEquals(new byte[]{0x1E, (byte) 0x98, 0x01}, v2.signature());
        // 300 bytes at 256 bytes a page make two pages, so flash is compared up to 512.
        Stk500.Result r = v2.program(image, image.length, 256 * 1024, true, l);
        assertEquals(2, r.pages);
        assertEquals("Device signature 1E 98 01", log.get(0));
        assertFlash(b, 512);

        byte[] page = Arrays.copyOf(image, Stk500v2.PAGE_SIZE);   // byte 0x3FF00 = word 0x1FF80
        Stk500.reset(io);
        assertTrue(v2.trySignOn(3));
        v2.loadAddress(0x3FF00);
        v2.programPage(page);
        v2.loadAddress(0x3FF00);
        assertArrayEquals(page, v2.readPage(Stk500v2.PAGE_SIZE));
        // Byte 0x3FF00 is the start of the last page below 256 KiB; as a word address it no longer
        // fits in 16 bits, and the bytes land exactly there on the board.
        assertArrayEquals(page, Arrays.copyOfRange(b.flash(), 0x3FF00, 0x40000));
        assertFails("image is 300 bytes; this board allows 256", () -> v2.program(image, 300, 256, true, l));
    }

    @Test public void avr109CaterinaProbesSignsWritesBlocksVerifiesAndExits() throws IOException {
        Board b = new Board(Chip.MICRO, Board.Firmware.HUMANOID);
        SerialIo io = io(b, 1200);                  // the 1200-bps touch starts Caterina
        assertEquals(0x0037, b.productId());
        // After the 1200-bps touch the bootloader is reached at 57600 bps.
        b.setBaud(57600);
        Avr109 avr = new Avr109(io);
        assertTrue(avr.probe(2));
        assertArrayEquals(new byte[]{0x1E, (byte) 0x95, (byte) 0x87}, avr.signature());
        Stk500.Result r = avr.program(image, image.length, true, l);
        assertEquals(3, r.pages);
        assertEquals(Arrays.asList("Device signature 1E 95 87 (ATmega32U4)", "Writing 300 bytes in 3 blocks (AVR109, 128",
                "Verifying…"), log.subList(0, 3));
        assertFlash(b, 384);
        avr.exit();
        assertEquals(0x8037, b.productId());        // the sketch runs again
    }
}

/*
 * Builds Intel HEX records with valid checksums and feeds them to IntelHex.parse. It checks where
 * data lands under segment and linear base records, that parsing stops at the EOF record, and the
 * message for each malformed input.
 */
package com.pririto.robotctl.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

public class IntelHexTest {
    /** One record with its checksum. */
    private static String rec(int addr, int type, int... data) {
        StringBuilder sb = new StringBuilder(":");
        // The checksum is the two's complement of the low byte of the sum of count, both address
        // bytes, type and data; for rec(0, 0, 1, 2) the sum is 5, giving FB and ":020000000102FB".
        int sum = data.length + (addr >> 8) + (addr & 0xFF) + type;
        sb.append(String.format("%02X%04X%02X", data.length, addr, type));
        for (int d : data) { sb.append(String.format("%02X", d)); sum += d; }
        return sb.append(String.format("%02X", -sum & 0xFF)).toString();
    }

    @Test public void parsesDataSegmentAndLinearRecordsUpToEof() throws IOException {
        IntelHex h = IntelHex.parse(String.join("\r\n",
                rec(0x0000, 0, 0x0C, 0x94, 0x5C, 0x00),
                rec(0x0000, 2, 0x01, 0x00),             // segment 0x100 -> base 0x1000
                rec(0x0010, 0, 0xAA, 0xBB),
                rec(0x0000, 4, 0x00, 0x00),             // linear 0 -> base 0
                rec(0x0006, 0, 0x11),
                rec(0x0000, 3, 0, 0, 0, 0),             // start address: ignored
                "", rec(0x0000, 1), rec(0x2000, 0, 0x99)) + "\r\n");   // after EOF: ignored
        // Size is one past the highest byte written: segment base 0x1000 + 0x10 + 2 bytes =
        // 0x1012; the data record after EOF leaves 0x2000 at 0xFF.
        assertEquals(0x1012, h.size);
        // Bytes never written, here 4, 5 and 7, read as 0xFF (-1).
        assertArrayEquals(new byte[]{0x0C, (byte) 0x94, 0x5C, 0x00, -1, -1, 0x11, -1}, java.util.Arrays.copyOf(h.image(), 8));
        assertEquals((byte) 0xAA, h.data[0x1010]);
        assertEquals((byte) 0xBB, h.data[0x1011]);
        assertEquals((byte) 0xFF, h.data[0x2000]);
        assertEquals(0x1012, h.image().length);
    }

    @Test public void rejectsBadLinesWithTheirLineNumber() {
        String ok = rec(0, 0, 1, 2);
        String[][] cases = {
                {"0200000001020B", "line 1: missing ':'"},
                {":02000000010", "line 1: bad length"},
                {":0200000001G2FB", "line 1: not hex"},
                {ok + "\n:02000000010200", "line 2: checksum error"},
                {":030000000102FA", "line 1: record length mismatch"},
                {rec(0, 4, 0, 1) + "\n" + ok, "line 2: address beyond 64 KB"},
                {rec(0xFFFF, 0, 1, 2), "line 1: address beyond 64 KB"},
                {rec(0, 1), "no data records"},
        };
        for (String[] c : cases) {
            try {
                IntelHex.parse(c[0]);
                fail(c[0]);
            } catch (IOException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }
}

package com.pririto.robotctl.flash;

import java.io.IOException;
import java.util.Arrays;

/**
 * Minimal Intel-HEX decoder: data (00), end-of-file (01), extended segment
 * address (02) and extended linear address (04); other record types are
 * ignored. Checksums are verified line by line so a truncated/corrupted asset
 * fails loudly instead of flashing garbage.
 */
public final class IntelHex {
    /** Image bytes + how many of them the file contains (the rest are 0xFF). */
    public final byte[] data;
    public final int size;

    private IntelHex(byte[] data, int size) {
	this.data = data;
	this.size = size;
    }

    /** The significant [0, size) portion, ready to hand to Stk500.flash(). */
    public byte[] image() { return Arrays.copyOf(data, size); }

    /** Parse the whole HEX text. Holes are filled with 0xFF bytes. */
    public static IntelHex parse(String text) throws IOException
    {
	byte[] mem = new byte[64 * 1024];
	Arrays.fill(mem, (byte) 0xFF);            // erased flash default
	int highest = 0;
	int segment = 0;                          // extended address offset
	int lineNo = 0;
	boolean sawEof = false;

	for (String raw : text.split("\n")) {
	    lineNo++;
	    String line = raw.trim();
	    if (line.isEmpty()) continue;
	    if (sawEof)                           // records after EOF are ignored
		break;
	    if (line.charAt(0) != ':')
		throw new IOException("line " + lineNo + ": missing ':'");

	    int nDigits = line.length() - 1;
	    if (nDigits % 2 != 0 || nDigits < 10)
		throw new IOException("line " + lineNo + ": bad length");
	    int[] rec = new int[nDigits / 2];
	    int sum = 0;
	    for (int i = 0; i < rec.length; i++) {
		int hi = Character.digit(line.charAt(1 + i * 2), 16);
		int lo = Character.digit(line.charAt(2 + i * 2), 16);
		if (hi < 0 || lo < 0)
		    throw new IOException("line " + lineNo + ": not hex");
		rec[i] = (hi << 4) | lo;
		sum = (sum + rec[i]) & 0xFF;
	    }
	    if (sum != 0)
		throw new IOException("line " + lineNo + ": checksum error");

	    int len = rec[0];
	    int addr = (rec[1] << 8) | rec[2];
	    int type = rec[3];
	    if (len != rec.length - 5)
		throw new IOException("line " + lineNo + ": record length mismatch");

	    switch (type) {
	    case 0: {                             // data
		int base = segment + addr;
		if (base + len > mem.length)
		    throw new IOException("line " + lineNo + ": address beyond 64 KB");
		for (int i = 0; i < len; i++)
		    mem[base + i] = (byte) rec[4 + i];
		highest = Math.max(highest, base + len);
		break;
	    }
	    case 1:                               // end of file
		sawEof = true;
		break;
	    case 2:                               // extended segment address
		segment = ((rec[4] << 8) | rec[5]) << 4;
		break;
	    case 4:                               // extended linear address
		segment = ((rec[4] << 8) | rec[5]) << 16;
		break;
	    default:
		break;                            // 03/05: execution start, ignored
	    }
	}
	if (highest == 0)
	    throw new IOException("no data records");
	return new IntelHex(mem, highest);
    }
}

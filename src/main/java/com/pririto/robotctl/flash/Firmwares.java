package com.pririto.robotctl.flash;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The bundled controller images: one Intel-HEX per supported MCU, picked by the
 * signature read from the board. Chip changes are therefore pure data — add an
 * asset + a row, no code edits.
 */
public final class Firmwares {
    private Firmwares() {}

    public static final class Target {
        public final String label;
        public final String asset;
	public final int sig1, sig2, sig3, maxFlash;
	Target(String label, String asset, int s1, int s2, int s3, int max)
        {
	    this.label = label; this.asset = asset;
	    sig1 = s1; sig2 = s2; sig3 = s3; maxFlash = max;
        }
        public boolean matches(byte[] signature) {
	    return signature.length >= 3
		    && ((signature[0]&0xff) == sig1) && ((signature[1]&0xff) == sig2) && ((signature[2]&0xff) == sig3);
	}
    }

    /** Known targets, matched in order against the board's signature. */
    public static final Target[] TARGETS = new Target[] {
    new Target("ATmega328P (Uno / Nano / Pro Mini)", "uno_robot_controller.hex",       0x1E, 0x95, 0x0F, Stk500.MAX_FLASH),
    new Target("ATmega328 (Uno clone)",             "uno_robot_controller.hex",       0x1E, 0x95, 0x14, Stk500.MAX_FLASH),
    new Target("ATmega2560 (Mega)",                 "uno_robot_controller.mega2560.hex", 0x1E, 0x98, 0x01, 248*1024),
    new Target("ATmega1280 (Mega)",                 "uno_robot_controller.mega1280.hex", 0x1E, 0x97, 0x03, 124*1024),
    new Target("ATmega32U4 (Micro / Leonardo)",     "uno_robot_controller.micro.hex", 0x1E, 0x95, 0x87, Avr109.MAX_FLASH),//  AVR109
    };

    public static final class Loaded {
	public final Target target; public final IntelHex hex;
	public Loaded(Target t, IntelHex h) { target = t; hex = h; }
    }

    /** Look up and parse the firmware for a device signature. */
    public static Loaded forSignature(Context ctx, byte[] signature) throws IOException {
	for (Target t : TARGETS) {
	    if (!t.matches(signature)) continue;
	    try (InputStream in = ctx.getAssets().open(t.asset)) {
		return new Loaded(t, IntelHex.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
	    }catch (FileNotFoundException e) {
		throw new IOException("this build has no firmware image for the " + t.label + " (" + t.asset + ")");
	    }
	}
    throw new IOException(String.format(Locale.ROOT,
	    "unsupported chip signature %02X %02X %02X — supported: Uno/Nano/Pro Mini (328), Mega 2560/1280, "
	    + "Micro/Leonardo (32U4). Nano Every and the 33 series use different MCUs.",
	   signature[0] & 0xff, signature[1] & 0xff, signature[2] & 0xff));
    }
 
    /** How many of the known firmware assets this build bundles. */
    public static int availableCount(Context ctx) {
	int n = 0;;
	for (String a : new String[] { "uno_robot_controller.hex", "uno_robot_controller.mega2560.hex"
	    , "uno_robot_controller.mega1280.hex", "uno_robot_controller.micro.hex"}) {
	    try (InputStream in = ctx.getAssets().open(a)) {
		  n++ ;
	    } catch (IOException ignore) {}
	}
	return (n);
    }
}

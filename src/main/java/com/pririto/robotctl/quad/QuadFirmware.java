/*
 * Supplies the flasher with a quadruped image chosen by chip signature. The resolver walks the
 * known targets in order, maps the first one whose signature matches to an asset tag, reads {@code
 * quad.<tag>.hex} as UTF-8 text and parses it as Intel HEX into a loaded image. When no target
 * matches, or the matching asset can't be read, it throws an IOException with a message for the
 * user.
 */
package com.pririto.robotctl.quad;

import android.content.Context;

import com.pririto.robotctl.flash.Firmwares;
import com.pririto.robotctl.flash.IntelHex;
import com.pririto.robotctl.flash.UsbSerialFlasher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Quadruped-firmware image source: picks the {@code quad.<tag>.hex} asset that matches
 * the connected chip's signature.
 */
public final class QuadFirmware {

    public static final UsbSerialFlasher.ImageSource SOURCE =
            new UsbSerialFlasher.ImageSource() {
                @Override public Firmwares.Loaded resolve(android.content.Context ctx, byte[] sig)
                        throws IOException {
                    // The first matching target decides: both the success path and the catch leave
                    // the loop, so later targets are never tried.
                    for (Firmwares.Target t : Firmwares.TARGETS) {
                        if (!t.matches(sig)) continue;
                        String asset = "quad." + tagFor(t) + ".hex";
                        try (InputStream in = ctx.getAssets().open(asset)) {
                            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            return new Firmwares.Loaded(t, IntelHex.parse(text));
                        } catch (IOException e) {
                            throw new IOException(
                                    "this build has no quadruped image for the "
                                    + t.label + " (" + asset + ")");
                        }
                    }
                    // Reached only when no target in the list matches the signature.
                    throw new IOException("unsupported chip — the quadruped firmware supports "
                            + "Uno/Nano, Mega and Micro");
                }
                @Override public boolean isRobotFirmware() { return false; }
            };

    /** "uno", "mega2560", "mega1280" or "micro" — the chip picks the image. */
    static String tagFor(Firmwares.Target target) {
        // The order matters: mega2560, then mega1280, then micro are tested on the target's own
        // asset name, and anything else maps to "uno". For example, an asset name containing
        // "mega1280" selects quad.mega1280.hex.
        if (target.asset.contains("mega2560")) return "mega2560";
        if (target.asset.contains("mega1280")) return "mega1280";
        if (target.asset.contains("micro"))    return "micro";
        return "uno";
    }

    private QuadFirmware() {}

    /** True when this build was packaged with the quadruped firmware. */
    public static boolean available(android.content.Context ctx) {
        // Only the uno image is probed, so a true result says nothing about whether the mega or
        // micro images are packaged.
        try (InputStream in = ctx.getAssets().open("quad.uno.hex")) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

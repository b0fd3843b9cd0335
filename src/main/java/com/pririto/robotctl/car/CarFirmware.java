package com.pririto.robotctl.car;

import android.content.Context;

import com.pririto.robotctl.flash.Firmwares;
import com.pririto.robotctl.flash.IntelHex;
import com.pririto.robotctl.flash.UsbSerialFlasher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Car-firmware payloads for {@link UsbSerialFlasher} — the bundled image for each supported chip
 * family (Uno/Nano recommended; Mega and Micro included).
 *
 * <p>Images are loaded from assets named {@code car.<tag>.hex}; a target whose image is missing
 * fails to resolve with an explanatory error.
 */
public final class CarFirmware {

    private CarFirmware() {
    }

    /** Image source for a car-firmware flash. */
    public static final UsbSerialFlasher.ImageSource SOURCE =
            new UsbSerialFlasher.ImageSource() {
                @Override
                public Firmwares.Loaded resolve(Context ctx, byte[] signature) throws IOException {
                    // The first target in TARGETS whose signature matches wins.
                    for (Firmwares.Target t : Firmwares.TARGETS) {
                        if (t.matches(signature)) {
                            String asset = "car." + tagFor(t) + ".hex";
                            try (InputStream in = ctx.getAssets().open(asset)) {
                                IntelHex img = IntelHex.parse(new String(in.readAllBytes(),
                                        StandardCharsets.UTF_8));
                                return new Firmwares.Loaded(t, img);
                            } catch (IOException missing) {
                                throw new IOException("this build has no car image for the "
                                        + t.label + " (" + asset + ")");
                            }
                        }
                    }
                    // Reached only when no target matched the flash signature.
                    throw new IOException("unsupported chip — the car firmware supports Uno/Nano"
                            + " (recommended), Mega and Micro");
                }

                @Override
                public boolean isRobotFirmware() {
                    return false;
                }
            };

    /** Asset-id tag for a target. */
    static String tagFor(Firmwares.Target t) {
        // Any asset name without these markers falls back to "uno", so other chips share the Uno
        // image.
        if (t.asset.contains("mega2560")) return "mega2560";
        if (t.asset.contains("mega1280")) return "mega1280";
        if (t.asset.contains("micro")) return "micro";
        return "uno";
    }

    /** Whether this build bundles at least the Uno/Nano image. */
    public static boolean available(Context ctx) {
        try {
            // Only opens the asset to probe that it exists; the other images are not checked.
            InputStream in = ctx.getAssets().open("car.uno.hex");
            if (in != null) in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

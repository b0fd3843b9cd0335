// Build helper: writes the humanoid sketch for the app's default profile (JsonStore's: custom(16),
// "My robot") to args[0]. Run: java -cp <app classes> build/GenSketch.java <out.ino>
import com.pririto.robotctl.firmware.UnoSketchGenerator;
import com.pririto.robotctl.model.Profile;

import java.nio.file.Files;
import java.nio.file.Path;

public class GenSketch {
    public static void main(String[] args) throws Exception {
        Profile p = Profile.custom(16);
        p.name = "My robot";
        Files.writeString(Path.of(args[0]), UnoSketchGenerator.generate(p));
    }
}

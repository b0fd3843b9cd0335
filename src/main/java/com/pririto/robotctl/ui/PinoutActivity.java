/*
 * Shows a wiring guide and a matching firmware sketch for one of three robot types, chosen by the
 * "which" intent extra, and lets the user copy or share that sketch. onCreate picks the type once.
 * "quad" and "car" get fixed guide text and a sketch read from a bundled asset. Any other value,
 * including a missing extra, falls back to the humanoid, whose guide and sketch are both built
 * from the session's current profile. The sketch text chosen there is captured by the copy and
 * share listeners, so both send exactly what the code view shows.
 */
package com.pririto.robotctl.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.firmware.UnoSketchGenerator;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Profile;

import java.util.Locale;

/** Pinout guide: shows how to wire the selected bot and a ready-made
 *  Arduino sketch for it. */
public class PinoutActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pinout);
        String which = getIntent().getStringExtra("which");
        // equals is called on the literal, so a null extra makes both flags false and the humanoid
        // branch is taken.
        boolean car = "car".equals(which), quad = "quad".equals(which);
        ((TextView) findViewById(R.id.pinout_title)).setText(
                quad ? "Quadruped Robot — pinout & code"
                : car ? "Robotic Car — pinout & code" : "Humanoid Robot — pinout & code");
        findViewById(R.id.btn_pinout_back).setOnClickListener(v -> finish());

        TextView shown = findViewById(R.id.pinout_text);
        TextView codeTv = findViewById(R.id.pinout_code);
        // code is assigned exactly once on each of the three paths below, so it is always set
        // before setText and before the listeners capture it.
        String code;
        if (quad) {
            shown.setText(quadPinout());
            code = readAsset("quad_robot.ino");
        } else if (car) {
            shown.setText(carPinout());
            code = readAsset("robot_car.ino");
        } else {
            shown.setText(humanoidPinout());
            // The humanoid sketch is generated from the same profile that humanoidPinout reads.
            // Both are read only here, so profile changes made later appear only when the activity
            // is created again.
            code = UnoSketchGenerator.generate(App.get().session().profile());
        }
        codeTv.setText(code);
        // This name matches the asset name for quad and car. The humanoid sketch is generated
        // rather than read from an asset, so it gets its own name. The name is used only as the
        // clipboard label and the share subject.
        String file = quad ? "quad_robot.ino"
                : car ? "robot_car.ino" : "uno_robot_controller.ino";
        // Both click lambdas capture this reference, so copy and share always use the text chosen
        // at creation, even if the code view changes later.
        final String fCode = code;
        findViewById(R.id.btn_pinout_copy).setOnClickListener(v -> {
            ClipboardManager cm =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clip is plain text labelled with the sketch file name, for example
            // "robot_car.ino" for the car.
            cm.setPrimaryClip(ClipData.newPlainText(file, fCode));
            Toast.makeText(this, "Code copied", Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.btn_pinout_share).setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, file);
            i.putExtra(Intent.EXTRA_TEXT, fCode);
            // Wrapping the intent in a chooser shows the app picker on every share, even if the
            // user has a default app for text.
            startActivity(Intent.createChooser(i, "Share sketch"));
        });
    }

    /**
     * Builds the humanoid guide in four blocks: power, bus addresses, Bluetooth and servos. Only
     * the second address line, the Bluetooth baud and pins, and the servo list come from the
     * profile. The rest is fixed text.
     */
    private String humanoidPinout() {
        Profile p = App.get().session().profile();
        StringBuilder s = new StringBuilder();
        s.append("POWER\n")
         .append("  PCA9685 VCC  → 5V        (logic power)\n")
         .append("  PCA9685 GND  → GND       (COMMON ground with everything)\n")
         .append("  PCA9685 V+   → 5–6 V servo supply, ≥10 A for 16 big servos\n")
         .append("                 1000 µF capacitor across V+/GND\n")
         .append("                 NEVER from the Arduino's 5V pin\n\n");
        s.append("I2C — PCA9685 #0 @ 0x40");
        // The second address is listed only when the profile has more than one board. Any count
        // above one still lists just these two addresses.
        if (p.boards > 1) s.append(", #1 @ 0x41");
        s.append("\n  Board         SDA    SCL\n")
         .append("  Uno / Nano    A4     A5\n")
         .append("  Mega          20     21\n")
         .append("  Micro         2      3\n\n");
        // Locale.ROOT keeps the numbers in ASCII digits whatever the device locale is.
        s.append(String.format(Locale.ROOT, "BLUETOOTH HC-05 — %d baud (your link settings)\n", p.btBaud))
         .append("  HC-05 VCC → 5V\n")
         .append("  HC-05 GND → GND (common)\n")
         .append(String.format(Locale.ROOT, "  HC-05 TXD → D%d  (Arduino receives)\n", p.btRx))
         .append(String.format(Locale.ROOT, "  HC-05 RXD ← D%d  through a 1k/2k divider (RXD is 3.3 V)\n", p.btTx))
         .append("  Never D0/D1 — those are the USB port\n")
         .append("  (Change pins/baud in Setup → link settings; stored in EEPROM by K)\n\n");
        s.append("SERVOS — your current profile (\"").append(p.name).append("\")\n");
        // An empty joint list prints a hint instead of an empty section.
        if (p.joints.isEmpty()) s.append("  no joints configured yet — add them in Setup\n");
        else for (ChannelMap m : p.joints)
            s.append(String.format(Locale.ROOT,
                    "  %-22s → board %d, channel %2d   (logical %2d)%s\n",
                    m.label, m.board, m.channel, m.logicalIndex(), m.invert ? "  inverted" : ""));
        s.append("\nServo plugs on the PCA9685: the yellow/orange signal wire goes to the\n")
         .append("pin column printed with that channel number; brown/black is GND.\n");
        return s.toString();
    }

    /**
     * Fixed text that does not depend on the profile. Its pins and its 9600 baud stay the same
     * even if the link settings change, unlike in the humanoid guide.
     */
    private String carPinout() {
        return "L298N MOTOR DRIVER\n"
             + "  IN1 → D8      IN2 → D9     (Motor A direction)\n"
             + "  IN3 → D10     IN4 → D11    (Motor B direction)\n"
             + "  ENA → D5      ENB → D6     (speed, PWM — sketch sets 200/255)\n\n"
             + "HC-05 BLUETOOTH — 9600 baud\n"
             + "  HC-05 VCC → 5V\n"
             + "  HC-05 GND → GND (common)\n"
             + "  HC-05 TXD → D2  (Arduino receives)\n"
             + "  HC-05 RXD ← D3  through a 1k/2k divider (RXD is 3.3 V)\n"
             + "  (The sketch also listens on the USB serial port — wiring the\n"
             + "   HC-05 to D0/D1 works too, but unplug it while flashing.)\n\n"
             + "POWER\n"
             + "  L298N +12V   → motor battery (6–12 V)\n"
             + "  L298N GND    → battery −  AND  Arduino GND (common ground!)\n"
             + "  L298N 5V out → Arduino 5V (keep the 5V-EN jumper on for 7–12 V)\n"
             + "  Disconnect battery power while flashing over USB.\n\n"
             + "PROTOCOL — single characters at 9600 baud\n"
             + "  F forward · B backward · L left · R right · S stop\n"
             + "  G fwd-left · I fwd-right · H back-left · J back-right (arcs)\n"
             + "  0–9 speed (PWM 0,28,56…224; 9 = full 255)\n"
             + "  (The app's joysticks + speed slider send these; any Bluetooth\n"
             + "   terminal works too.)\n";
    }

    /**
     * Fixed guide text for the quadruped. Like the car guide, it ignores the profile, and it lists
     * the single-character commands the bundled sketch accepts.
     */
    private String quadPinout() {
        return "SERVOS — PCA9685 channels (Servo 1..8 = channels 0..7)\n"
             + "  ch0  Servo 1  front-left  HIP     ch1  Servo 2  front-left  KNEE\n"
             + "  ch2  Servo 3  front-right HIP     ch3  Servo 4  front-right KNEE\n"
             + "  ch4  Servo 5  back-left   HIP     ch5  Servo 6  back-left   KNEE\n"
             + "  ch6  Servo 7  back-right  HIP     ch7  Servo 8  back-right  KNEE\n"
             + "  Stand pose: LEFT-side servos at 0°, RIGHT-side at 180° (mirrored).\n"
             + "  Use the \ud83e\uddbf Leg test to verify which servo is which.\n\n"
             + "POWER\n"
             + "  PCA9685 VCC → 5V (logic) · GND → GND (COMMON with everything)\n"
             + "  PCA9685 V+  → 5–6 V servo supply (≥5 A for 8 servos), 1000 µF cap\n"
             + "                NEVER from the Arduino's 5V pin\n\n"
             + "MPU-6050 GYRO/ACCEL — same I2C bus as the PCA9685, address 0x68\n"
             + "  VCC → 5V   GND → GND   SDA → A4   SCL → A5  (Mega: 20/21, Micro: 2/3)\n"
             + "  Mount flat on the body, chip facing up. Keep the robot STILL for ~2 s\n"
             + "  after power-on — the gyro calibrates (app log shows 'Ready').\n\n"
             + "BLUETOOTH HC-05 — 9600 baud\n"
             + "  VCC → 5V · GND → GND (common)\n"
             + "  TXD → D10 (Arduino receives) · RXD ← D11 through a 1k/2k divider\n\n"
             + "PROTOCOL — single characters at 9600 baud (same as the Robotic Car)\n"
             + "  F/B walk · L/R turn in place · G/I/H/J arcs · S stop→stand · 0–9 speed\n"
             + "  X toggle balancing · Y reverse balance direction · T leg test · ? status\n"
             + "  P<ch><ddd> animation mode: set servo channel 0–7 to a raw angle 000–180\n"
             + "  (e.g. P0135) — pauses gait+balance; any move or S resumes\n";
    }

    /**
     * Reads a whole bundled asset and decodes it as UTF-8. Try-with-resources closes the stream on
     * both success and failure.
     */
    private String readAsset(String name) {
        try (java.io.InputStream in = getAssets().open(name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "// " + name + " missing in this build — download it from sketches.example";
        }
    }
}

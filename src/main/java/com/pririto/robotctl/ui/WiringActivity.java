/*
 * Shows a hardware setup guide whose text is filled in from the current session profile. onCreate
 * reads the profile once and puts the output of text(p) into a single TextView. text is static and
 * depends only on its Profile argument, so it can be called with any profile without this
 * activity. The board count, Bluetooth baud rate and the RX/TX pin numbers are the only values
 * substituted; everything else is fixed text.
 */
package com.pririto.robotctl.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.model.Profile;

/** The physical setup: wiring, power, baud rate, and how to flash the Uno. */
public class WiringActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_wiring);
        // Read once at creation; profile changes made later show only when the activity is
        // recreated.
        Profile p = App.get().session().profile();
        ((TextView) findViewById(R.id.wiring_text)).setText(text(p));
    }

    /**
     * Builds the guide as one string. The board count decides both the optional second-board
     * wiring line and the expected probe reply in the flashing steps: "32 2" when boards > 1,
     * otherwise "16 1". Pin numbers are inserted after a "D", so btRx = 10 would read "D10".
     */
    public static String text(Profile p) {
        // Empty unless the profile has more than one board, so a single-board profile shows no
        // second-board line.
        String second = p.boards > 1 ? "  second board: same SDA/SCL/GND, bridge its A0 solder jumper (address 0x41)\n" : "";
        return "ARDUINO UNO  <->  PCA9685 (16-ch servo driver)\n"
                + "  A4 (SDA) ----- SDA\n"
                + "  A5 (SCL) ----- SCL\n"
                + "  5V ----------- VCC        (logic only)\n"
                + "  GND ---------- GND\n"
                + second
                + "\n"
                + "SERVO POWER (the #1 cause of resets and twitching)\n"
                + "  external 5-6 V supply (+) --- PCA9685 V+ screw terminal\n"
                + "  external supply (-) ---------- PCA9685 GND screw terminal  AND  Uno GND  (common ground!)\n"
                + "  1000 uF electrolytic across V+ / GND, close to the board\n"
                + "  budget ~1 A per MG996R moving, 2.5 A stalled -> 16 servos need a 10 A+ supply\n"
                + "  NEVER feed servos from the Uno's 5 V pin\n"
                + "\n"
                + "HC-05  <->  UNO (SoftwareSerial, " + p.btBaud + " baud)\n"
                + "  VCC ---------- 5V\n"
                + "  GND ---------- GND\n"
                + "  TXD ---------- D" + p.btRx + "   (HC-05 talks 3.3 V, the Uno reads it fine)\n"
                + "  RXD <--------- D" + p.btTx + " through 1 k ohm, plus 2 k ohm from RXD to GND  (5 V -> 3.3 V divider)\n"
                + "  EN / STATE --- leave unconnected\n"
                + "  never use D0 / D1 (they are the USB port used for flashing)\n"
                + "\n"
                + "HC-05 FACTS\n"
                + "  factory baud 9600 (38400 is only its AT-command mode); default name HC-05, PIN 1234 (or 0000)\n"
                + "  LED blinking fast = waiting for a connection; slow double-blink = connected\n"
                + "  it needs ~1 s after a dropped link before it accepts a new connection\n"
                + "\n"
                + "SERVOS  <->  PCA9685\n"
                + "  brown/black = GND, red = V+, orange/yellow = PWM signal, on the numbered 3-pin headers\n"
                + "  logical index in the app = board*16 + channel\n"
                + "\n"
                + "FLASHING\n"
                + "  1. Arduino IDE -> Library Manager -> install \"Adafruit PWM Servo Driver Library\"\n"
                + "  2. Setup -> Firmware -> Save/Share the .ino, put it in a folder named uno_robot_controller\n"
                + "  3. Board: Arduino Uno, upload over USB (unplug HC-05 TXD from D" + p.btRx + " is NOT needed - it is not on D0/D1)\n"
                + "  4. Serial Monitor at " + p.btBaud + " baud, line ending Newline: type ? -> OK v1 " + (p.boards > 1 ? "32 2" : "16 1") + ", then M0:120 to move channel 0\n"
                + "\n"
                + "PAIRING\n"
                + "  Android Settings -> Bluetooth -> pair \"HC-05\" (PIN 1234). Then Connect tab -> tap HC-05.\n"
                + "  Nothing moves until you touch a slider: on first contact each servo jumps to the commanded angle,\n"
                + "  so keep the robot supported the first time.\n";
    }
}

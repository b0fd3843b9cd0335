/*
 * Generates an Arduino sketch from a Profile and checks the text by string search: the escaped
 * profile name, the #define defaults, the joint table in the header comment and the PROGMEM
 * default tables. It does this first with the default single board and then with two boards.
 */
package com.pririto.robotctl.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Profile;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnoSketchGeneratorTest {

    /** Entry i of a PROGMEM default table of the sketch. */
    private static int def(String ino, String table, int i) {
        // Captures the brace contents of "NAME[MAX_CH] PROGMEM = { ... }"; splitting on ", " must
        // give one value per channel, so index 16 is board 1 channel 0.
        Matcher m = Pattern.compile(table + "\\[MAX_CH\\]\\s+PROGMEM = \\{ ([^}]*) \\}").matcher(ino);
        assertTrue(table, m.find());
        String[] v = m.group(1).split(", ");
        assertEquals(UnoSketchGenerator.MAX_CH, v.length);
        return Integer.parseInt(v[i]);
    }

    @Test public void sketchForOneAndTwoBoards() {
        Profile p = Profile.custom(2);
        // The name holds double quotes and a comment terminator; the sketch is expected to carry
        // them as 'X' and "* /", so the name cannot end its quoted string or block comment.
        p.name = "Bo \"X\" */";
        // The output is expected to show baud 300 as 1200, RX pin 40 as 13 and TX pin 3 unchanged.
        p.btBaud = 300; p.btRx = 40; p.btTx = 3; p.speedDegPerSec = 60;
        ChannelMap j = ChannelMap.custom(16);
        j.label = "Second board joint";
        // The limits are reversed and the centre is out of range; the tables expect min 30, max
        // 150 and centre 180.
        j.minDeg = 150; j.maxDeg = 30; j.centerDeg = 200; j.servoId = "sg90";
        p.joints.add(j);
        String ino = UnoSketchGenerator.generate(p);
        assertFalse(ino.contains("{{"));
        assertTrue(ino.contains("for profile \"Bo 'X' * /\"."));
        assertTrue(ino.contains("#define DEF_N_BOARDS 1\n"));
        assertTrue(ino.contains("#define DEF_BT_BAUD 1200\n#define DEF_BT_RX 13\n#define DEF_BT_TX 3\n"));
        assertTrue(ino.contains("#define DEFAULT_SPEED 60\n"));
        assertTrue(ino.contains("PCA9685 @ 0x40 on I2C"));
        assertTrue(ino.contains(" *   [ 1] board 0 ch  1  Servo 2              mg996r    500-2500 us  centre  90  limits   0..180\n"));
        // The joint on the board the default count does not drive is left out of the table only.
        assertFalse(ino.contains("Second board joint"));
        assertEquals(2400, def(ino, "DEF_PWM_MAX", 16));
        assertEquals(30, def(ino, "DEF_MIN", 16));
        assertEquals(150, def(ino, "DEF_MAX", 16));
        assertEquals(180, def(ino, "DEF_CENTER", 16));
        assertEquals(2500, def(ino, "DEF_PWM_MAX", 17));
        assertTrue(UnoSketchGenerator.generate(new Profile()).contains("(no joints configured yet"));

        p.boards = 2;
        ino = UnoSketchGenerator.generate(p);
        assertTrue(ino.contains("#define DEF_N_BOARDS 2\n"));
        assertTrue(ino.contains("PCA9685 @ 0x40 + 0x41 (second board, A0 jumper bridged) on I2C"));
        assertTrue(ino.contains(" *   [16] board 1 ch  0  Second board joint   sg90      500-2400 us"));
    }
}

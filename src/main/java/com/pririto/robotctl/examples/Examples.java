/*
 * Holds a fixed, ordered library of example entries and offers three read-only lookups over it;
 * each entry pairs the source text of an Arduino sketch with wiring notes and a category label.
 * All entries live in the static list ALL, which is built once when the class loads and holds 16
 * entries. byId, categories and inCategory each walk that list from front to back, so list order
 * decides which entry a lookup finds first and the order of every returned list. No method here
 * writes to ALL or to any entry, so the lookups can be called in any order and any number of
 * times.
 */
package com.pririto.robotctl.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The built-in example library. Everything here is plain data: commented
 * Arduino sketches plus short wiring notes, grouped by category.
 */
public final class Examples {

    /**
     * The private constructor stops anyone from creating an instance, since the class only groups
     * static data and static lookup methods.
     */
    private Examples() {}

    /** One example sketch with its wiring notes. */
    public static final class Example {
        /**
         * Key that byId compares with String.equals, so matching is exact and case-sensitive. The
         * shown ids are lowercase words joined by hyphens, such as "servo-sweep", and each appears
         * only once in ALL. Because byId calls equals on this field, it must not be null.
         */
        public final String id;
        /**
         * Grouping label that categories deduplicates and inCategory matches with equals, so two
         * labels differing only in case or spacing would count as separate groups. It must not be
         * null, because inCategory calls equals on it. Labels may contain characters such as "&",
         * as in "Servos & motion".
         */
        public final String category;
        /**
         * Short display name, which may hold non-ASCII characters such as the arrow in "Button →
         * LED" or the superscript in "I²C scanner".
         */
        public final String title;
        /**
         * One-sentence description of what the sketch does; no lookup reads it.
         */
        public final String summary;
        /**
         * Multi-line text with lines separated by \n. It draws connections as text diagrams using
         * box-drawing characters and symbols such as Ω, so whatever displays it needs a monospaced
         * font and full Unicode to keep the columns lined up.
         */
        public final String wiring;
        /**
         * Complete sketch source as one string, with \n between lines. Every shown entry ends with
         * a newline, so the text can be written straight to a .ino file or shown in an editor.
         * Quotes and backslashes inside the sketch are escaped in the Java literal, so "\\n" here
         * becomes the two characters backslash and n in the sketch text.
         */
        public final String code;

        /**
         * Package-private, so entries can only be made in this package. It stores each argument as
         * given, with no checks. A null id or category would make byId or inCategory throw a
         * NullPointerException once the scan reached that entry.
         */
        Example(String id, String category, String title, String summary,
                String wiring, String code) {
            // Each field is final and assigned once here, so an entry's six strings cannot be
            // swapped after construction.
            this.id = id;
            this.category = category;
            this.title = title;
            this.summary = summary;
            this.wiring = wiring;
            this.code = code;
        }
    }

    /** The full library, in order. */
    public static final List<Example> ALL = Arrays.asList(

        // ---------------------------------------------------------------
        // Basics
        // ---------------------------------------------------------------
        new Example("blink", "Basics", "LED blink",
            "The hello-world: blink the on-board LED.",
            "Nothing to wire — pin 13 drives the LED that is\n"
          + "already on the board.\n\n"
          + "Optional external LED:\n"
          + "  D13 ──[220Ω]──▶|── GND   (long LED leg to D13 side)\n",
            "// Blink the on-board LED once per second.\n"
          + "void setup() {\n"
          + "  pinMode(LED_BUILTIN, OUTPUT);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  digitalWrite(LED_BUILTIN, HIGH);\n"
          + "  delay(500);\n"
          + "  digitalWrite(LED_BUILTIN, LOW);\n"
          + "  delay(500);\n"
          + "}\n"),

        new Example("fade", "Basics", "LED fade (PWM)",
            "Breathe an LED using analogWrite.",
            "D9 ──[220Ω]──▶|── GND\n\n"
          + "D9 is a PWM pin (~ mark on the board). PWM pins on\n"
          + "the Uno/Nano: 3, 5, 6, 9, 10, 11.\n",
            "// Fade an LED up and down with PWM.\n"
          + "const int LED = 9;\n"
          + "int level = 0;\n"
          + "int step = 5;\n\n"
          + "void setup() {\n"
          + "  pinMode(LED, OUTPUT);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  analogWrite(LED, level);\n"
          + "  level += step;\n"
          + "  if (level <= 0 || level >= 255) step = -step;\n"
          + "  delay(20);\n"
          + "}\n"),

        new Example("button", "Basics", "Button → LED",
            "Read a push button with the internal pull-up.",
            "D2 ────┤ button ├──── GND\n"
          + "(no resistor needed — INPUT_PULLUP is used)\n\n"
          + "D13 = on-board LED shows the state.\n"
          + "Pressed reads LOW because of the pull-up.\n",
            "// Light the LED while the button is held down.\n"
          + "const int BUTTON = 2;\n\n"
          + "void setup() {\n"
          + "  pinMode(BUTTON, INPUT_PULLUP);\n"
          + "  pinMode(LED_BUILTIN, OUTPUT);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  bool pressed = digitalRead(BUTTON) == LOW;\n"
          + "  digitalWrite(LED_BUILTIN, pressed ? HIGH : LOW);\n"
          + "}\n"),

        new Example("analog", "Basics", "Potentiometer → Serial",
            "Read an analog value and watch it in the Serial Monitor.",
            "Potentiometer:\n"
          + "  left leg  ── 5V\n"
          + "  right leg ── GND\n"
          + "  middle    ── A0\n\n"
          + "Open the Serial Monitor at 9600 baud (or connect\n"
          + "this app over USB and watch the Connect tab log).\n",
            "// Print the potentiometer position 10× per second.\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  int raw = analogRead(A0);          // 0..1023\n"
          + "  int percent = map(raw, 0, 1023, 0, 100);\n"
          + "  Serial.print(raw);\n"
          + "  Serial.print(\"  \");\n"
          + "  Serial.print(percent);\n"
          + "  Serial.println(\"%\");\n"
          + "  delay(100);\n"
          + "}\n"),

        // ---------------------------------------------------------------
        // Servos & motion
        // ---------------------------------------------------------------
        new Example("servo-sweep", "Servos & motion", "Servo sweep",
            "Sweep one hobby servo back and forth.",
            "Servo:\n"
          + "  brown/black  ── GND   (shared with the board!)\n"
          + "  red          ── 5-6V external supply (NOT the 5V pin\n"
          + "                  for anything bigger than one SG90)\n"
          + "  orange/yellow── D9\n",
            "#include <Servo.h>\n\n"
          + "Servo s;\n\n"
          + "void setup() {\n"
          + "  s.attach(9);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  for (int a = 0; a <= 180; a += 2) { s.write(a); delay(15); }\n"
          + "  for (int a = 180; a >= 0; a -= 2) { s.write(a); delay(15); }\n"
          + "}\n"),

        new Example("pca9685-wave", "Servos & motion",
            "PCA9685: 16-servo wave",
            "Drive all 16 outputs of the servo shield in a wave.",
            "PCA9685 ── board:\n"
          + "  SDA ── A4 (Uno/Nano)  |  20 (Mega)  |  2 (Micro)\n"
          + "  SCL ── A5 (Uno/Nano)  |  21 (Mega)  |  3 (Micro)\n"
          + "  VCC ── 5V     GND ── GND\n"
          + "  V+  ── 5-6V servo supply (COMMON GND with the board)\n\n"
          + "Servos on channels 0..15.\n",
            "#include <Wire.h>\n"
          + "#include <Adafruit_PWMServoDriver.h>\n\n"
          + "Adafruit_PWMServoDriver pwm(0x40);\n\n"
          + "int usForDeg(int deg) {           // 500..2500 µs over 180°\n"
          + "  return 500 + (int)((long)deg * 2000 / 180);\n"
          + "}\n\n"
          + "void setup() {\n"
          + "  Wire.begin();\n"
          + "  pwm.begin();\n"
          + "  pwm.setPWMFreq(50);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  for (int step = 0; step < 360; step += 4) {\n"
          + "    for (int ch = 0; ch < 16; ch++) {\n"
          + "      float phase = step + ch * 22.5;\n"
          + "      int deg = 90 + (int)(60 * sin(phase * DEG_TO_RAD));\n"
          + "      pwm.writeMicroseconds(ch, usForDeg(deg));\n"
          + "    }\n"
          + "    delay(20);\n"
          + "  }\n"
          + "}\n"),

        new Example("servo-knob", "Servos & motion", "Two servos on a knob",
            "A potentiometer drives two mirrored servos.",
            "Potentiometer: 5V / GND, middle ── A0\n"
          + "Servo 1 signal ── D9\n"
          + "Servo 2 signal ── D10\n"
          + "Servo power from a 5-6V supply, COMMON GND.\n",
            "#include <Servo.h>\n\n"
          + "Servo left, right;\n\n"
          + "void setup() {\n"
          + "  left.attach(9);\n"
          + "  right.attach(10);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  int deg = map(analogRead(A0), 0, 1023, 0, 180);\n"
          + "  left.write(deg);\n"
          + "  right.write(180 - deg);   // mirrored\n"
          + "  delay(15);\n"
          + "}\n"),

        // ---------------------------------------------------------------
        // Sensors
        // ---------------------------------------------------------------
        new Example("sr04", "Sensors", "Ultrasonic distance (HC-SR04)",
            "Measure distance and print it — no library needed.",
            "HC-SR04:\n"
          + "  VCC  ── 5V\n"
          + "  GND  ── GND\n"
          + "  TRIG ── D7\n"
          + "  ECHO ── D6\n",
            "const int TRIG = 7, ECHO = 6;\n\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "  pinMode(TRIG, OUTPUT);\n"
          + "  pinMode(ECHO, INPUT);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  digitalWrite(TRIG, LOW);  delayMicroseconds(2);\n"
          + "  digitalWrite(TRIG, HIGH); delayMicroseconds(10);\n"
          + "  digitalWrite(TRIG, LOW);\n"
          + "  long us = pulseIn(ECHO, HIGH, 30000);\n"
          + "  if (us > 0) {\n"
          + "    Serial.print(us / 58);      // µs → cm\n"
          + "    Serial.println(\" cm\");\n"
          + "  } else {\n"
          + "    Serial.println(\"out of range\");\n"
          + "  }\n"
          + "  delay(200);\n"
          + "}\n"),

        new Example("ldr", "Sensors", "LDR night light",
            "Turn an LED on when it gets dark.",
            "LDR voltage divider:\n"
          + "  5V ── LDR ──●── [10kΩ] ── GND\n"
          + "              │\n"
          + "              A0\n"
          + "LED: D9 ──[220Ω]──▶|── GND\n",
            "const int LED = 9;\n"
          + "const int DARK = 350;   // tune with the Serial Monitor\n\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "  pinMode(LED, OUTPUT);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  int light = analogRead(A0);\n"
          + "  Serial.println(light);\n"
          + "  digitalWrite(LED, light < DARK ? HIGH : LOW);\n"
          + "  delay(100);\n"
          + "}\n"),

        new Example("dht11", "Sensors", "DHT11 temperature & humidity",
            "Read a DHT11 and print °C / %RH.",
            "DHT11 (3-pin module):\n"
          + "  +    ── 5V\n"
          + "  out  ── D4\n"
          + "  -    ── GND\n"
          + "(bare 4-pin sensor: 10kΩ from data to 5V)\n",
            "#include <DHT.h>\n\n"
          + "DHT dht(4, DHT11);\n\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "  dht.begin();\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  float t = dht.readTemperature();\n"
          + "  float h = dht.readHumidity();\n"
          + "  if (isnan(t) || isnan(h)) {\n"
          + "    Serial.println(\"read failed\");\n"
          + "  } else {\n"
          + "    Serial.print(t); Serial.print(\" C   \");\n"
          + "    Serial.print(h); Serial.println(\" %RH\");\n"
          + "  }\n"
          + "  delay(2000);\n"
          + "}\n"),

        new Example("pir", "Sensors", "PIR motion alarm",
            "Beep a buzzer when motion is detected.",
            "PIR (HC-SR501):\n"
          + "  VCC ── 5V   GND ── GND   OUT ── D2\n"
          + "Buzzer (active): + ── D8, \u2212 ── GND\n",
            "const int PIR = 2, BUZZER = 8;\n\n"
          + "void setup() {\n"
          + "  pinMode(PIR, INPUT);\n"
          + "  pinMode(BUZZER, OUTPUT);\n"
          + "  pinMode(LED_BUILTIN, OUTPUT);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  bool motion = digitalRead(PIR) == HIGH;\n"
          + "  digitalWrite(LED_BUILTIN, motion);\n"
          + "  digitalWrite(BUZZER, motion);\n"
          + "  delay(50);\n"
          + "}\n"),

        // ---------------------------------------------------------------
        // Bluetooth
        // ---------------------------------------------------------------
        new Example("hc05-echo", "Bluetooth", "HC-05 echo",
            "Everything you type over Bluetooth comes back — the wiring test for this app.",
            "HC-05:\n"
          + "  VCC ── 5V     GND ── GND\n"
          + "  TXD ── D10\n"
          + "  RXD ◀── D11 through 1kΩ, plus 2kΩ RXD→GND\n"
          + "        (divider: the HC-05 RXD pin is 3.3V)\n\n"
          + "Pair (PIN 1234), then connect with any Bluetooth\n"
          + "serial terminal at 9600 — or with this app.\n",
            "#include <SoftwareSerial.h>\n\n"
          + "SoftwareSerial bt(10, 11);   // RX, TX\n\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "  bt.begin(9600);\n"
          + "  bt.println(\"HC-05 ready - type something\");\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  if (bt.available())    bt.write(bt.read());       // echo back\n"
          + "  if (Serial.available()) bt.write(Serial.read());  // USB → BT too\n"
          + "}\n"),

        new Example("bt-led", "Bluetooth", "Bluetooth LED control",
            "Send 1/0 from a phone terminal to switch the LED.",
            "Same HC-05 wiring as the echo example:\n"
          + "  TXD ── D10, RXD ◀─[1kΩ]── D11 (+2kΩ to GND)\n\n"
          + "Send the character 1 (on) or 0 (off) from any\n"
          + "Bluetooth serial terminal app.\n",
            "#include <SoftwareSerial.h>\n\n"
          + "SoftwareSerial bt(10, 11);\n\n"
          + "void setup() {\n"
          + "  pinMode(LED_BUILTIN, OUTPUT);\n"
          + "  bt.begin(9600);\n"
          + "  bt.println(\"send 1 or 0\");\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  if (!bt.available()) return;\n"
          + "  char c = bt.read();\n"
          + "  if (c == '1') { digitalWrite(LED_BUILTIN, HIGH); bt.println(\"LED on\"); }\n"
          + "  if (c == '0') { digitalWrite(LED_BUILTIN, LOW);  bt.println(\"LED off\"); }\n"
          + "}\n"),

        new Example("i2c-scan", "Robot building blocks", "I²C scanner",
            "Find every I²C device address — is the PCA9685 really on 0x40?",
            "Just the I²C bus:\n"
          + "  SDA ── A4 (Uno/Nano) | 20 (Mega) | 2 (Micro)\n"
          + "  SCL ── A5 (Uno/Nano) | 21 (Mega) | 3 (Micro)\n"
          + "Watch the Serial Monitor at 9600.\n",
            "#include <Wire.h>\n\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "  Wire.begin();\n"
          + "  Serial.println(\"I2C scan:\");\n"
          + "  for (byte addr = 8; addr < 120; addr++) {\n"
          + "    Wire.beginTransmission(addr);\n"
          + "    if (Wire.endTransmission() == 0) {\n"
          + "      Serial.print(\"  found 0x\");\n"
          + "      Serial.println(addr, HEX);\n"
          + "    }\n"
          + "  }\n"
          + "  Serial.println(\"done\");\n"
          + "}\n\n"
          + "void loop() {}\n"),

        // ---------------------------------------------------------------
        // Robot building blocks
        // ---------------------------------------------------------------
        new Example("smooth-servo", "Robot building blocks",
            "Smooth servo moves",
            "Ease a servo toward its target — the same idea the robot firmware uses.",
            "Servo signal ── D9 (power from 5-6V, common GND)\n"
          + "Potentiometer 5V/GND, middle ── A0 sets the target.\n",
            "#include <Servo.h>\n\n"
          + "Servo s;\n"
          + "float current = 90;\n"
          + "const float MOVE_SPEED = 120; // degrees per second (\"SPEED\" is a register bit on the Micro)\n\n"
          + "void setup() {\n"
          + "  s.attach(9);\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  float target = map(analogRead(A0), 0, 1023, 0, 180);\n"
          + "  float step = MOVE_SPEED * 0.02;         // 20 ms loop\n"
          + "  if (current < target - step)      current += step;\n"
          + "  else if (current > target + step) current -= step;\n"
          + "  else                              current = target;\n"
          + "  s.write((int)current);\n"
          + "  delay(20);\n"
          + "}\n"),

        new Example("mini-protocol", "Robot building blocks",
            "Mini command protocol",
            "A tiny version of this app's own robot protocol: M<ch>:<deg> moves a servo.",
            "Servo 0 signal ── D9\n"
          + "Servo 1 signal ── D10\n"
          + "(5-6V servo supply, common GND)\n\n"
          + "Serial Monitor at 9600, line ending Newline:\n"
          + "  M0:45   → servo 0 to 45°\n"
          + "  M1:170  → servo 1 to 170°\n"
          + "  ?       → replies OK\n",
            "#include <Servo.h>\n\n"
          + "Servo servos[2];\n"
          + "char line[24];\n"
          + "byte len = 0;\n\n"
          + "void setup() {\n"
          + "  Serial.begin(9600);\n"
          + "  servos[0].attach(9);\n"
          + "  servos[1].attach(10);\n"
          + "  Serial.println(\"send M<ch>:<deg> or ?\");\n"
          + "}\n\n"
          + "void handle() {\n"
          + "  if (line[0] == '?') { Serial.println(\"OK\"); return; }\n"
          + "  int ch, deg;\n"
          + "  if (sscanf(line, \"M%d:%d\", &ch, &deg) == 2\n"
          + "      && ch >= 0 && ch < 2 && deg >= 0 && deg <= 180) {\n"
          + "    servos[ch].write(deg);\n"
          + "    Serial.println(\"OK\");\n"
          + "  } else {\n"
          + "    Serial.println(\"ERR\");\n"
          + "  }\n"
          + "}\n\n"
          + "void loop() {\n"
          + "  while (Serial.available()) {\n"
          + "    char c = Serial.read();\n"
          + "    if (c == '\\n') { line[len] = 0; if (len) handle(); len = 0; }\n"
          + "    else if (c != '\\r' && len < sizeof(line) - 1) line[len++] = c;\n"
          + "  }\n"
          + "}\n")
    );

    /** Look up an example by id, or null. */
    public static Example byId(String id) {
        // Linear scan in list order; with 16 entries the cost is at most 16 string comparisons.
        for (Example e : ALL) {
            // The comparison is made on the stored id, so a null argument makes equals return
            // false for every entry and byId(null) returns null instead of throwing. For example,
            // byId("fade") compares against "blink" first, then matches on the second entry and
            // returns it at once. If two entries ever shared an id, the earlier one would always
            // win.
            if (e.id.equals(id)) return e;
        }
        // Reached when no id matches, for example byId("Blink"), which fails because of the
        // capital letter. Callers must check for null before reading any field.
        return null;
    }

    /** Distinct categories, in library order. */
    public static List<String> categories() {
        // A LinkedHashSet drops repeated labels but keeps the order in which each label was first
        // added, which gives the "library order" the method promises.
        Set<String> cats = new LinkedHashSet<String>();
        // Tracing ALL gives Basics from blink, then Servos & motion, then Sensors, then Bluetooth
        // from hc05-echo. Robot building blocks comes last, first added by i2c-scan, because that
        // entry carries that label even though it sits after the two Bluetooth entries. Later
        // entries with an existing label, such as smooth-servo, add nothing. The result has five
        // labels.
        for (Example e : ALL) cats.add(e.category);
        // Copies the set into a new ArrayList so each call returns a separate list with index
        // access. The caller may change it without affecting the library or later calls.
        return new ArrayList<String>(cats);
    }

    /** Examples in one category, in library order. */
    public static List<Example> inCategory(String category) {
        // A new list is built on every call, so an unknown category gives an empty list, never
        // null.
        List<Example> out = new ArrayList<Example>();
        // Scanning ALL in order keeps entries in library order rather than sorting them by title
        // or id.
        for (Example e : ALL) {
            // Equality is exact, so inCategory("Bluetooth") returns hc05-echo and bt-led, in that
            // order. inCategory("Robot building blocks") returns i2c-scan, smooth-servo and
            // mini-protocol. A null argument matches nothing and gives an empty list, because
            // equals is called on the stored label.
            if (e.category.equals(category)) out.add(e);
        }
        // The list belongs to the caller, but its elements are the same Example objects held in
        // ALL, not copies.
        return out;
    }
}

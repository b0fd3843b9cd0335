/*
 * Quadruped Robot - 8 servos on a PCA9685, MPU-6050 balance, HC-05 Bluetooth
 *
 * PCA9685 @ 0x40 (I2C), 50 Hz, servos 1..8 = channels 0..7:
 *   ch0 FL hip  ch1 FL knee  ch2 FR hip  ch3 FR knee  ch4 BL hip  ch5 BL knee  ch6 BR hip  ch7 BR knee
 *   Stand: left-side servos at 0 deg, right-side at 180 deg (mirrored).
 * MPU-6050 @ 0x68 on the same I2C bus, flat on the body, chip up (X forward). Keep the robot STILL for
 *   ~2 s after power-on while the gyro calibrates; "Ready" follows.
 * HC-05: TXD -> D10, RXD <- D11 through a 1k/2k divider, 9600 baud. The USB serial port (9600) takes
 *   the same commands.
 *
 * Commands, one character each (as the Robotic Car):
 *   F/B walk  L/R turn in place  G/I/H/J arcs  S stop -> stand  0-9 speed
 *   X toggle balancing -> "Balance ON" / "Balance OFF"   Y reverse the balance direction (kept in EEPROM)
 *   T leg test (each servo in turn)   ? -> "P:<pitch> R:<roll> B:<balance 0/1> D:<direction> V:<speed>"
 *   P<ch><ddd> animation mode: servo channel 0-7 to the raw angle 000-180 (e.g. P0135); pauses gait and
 *   balance until the next move or S
 */
#include <Wire.h>
#include <EEPROM.h>
#include <SoftwareSerial.h>
#include <Adafruit_PWMServoDriver.h>

#define MPU 0x68
#define HIP 25   // hip swing of a step, degrees
#define LIFT 35  // knee bend that lifts a foot, degrees

Adafruit_PWMServoDriver pwm(0x40);
SoftwareSerial bt(10, 11);  // RX, TX
Print* const ports[] = {&bt, &Serial};

// legs FL, FR, BL, BR: hip on channel 2*leg, knee on 2*leg+1
const int8_t FRONT[4] = {1, 1, -1, -1};
const int8_t LEFT[4] = {1, -1, 1, -1};

uint16_t lastUs[8];
char cmd = 'S';
float strideL, strideR;  // -1..1: backward..forward per side
uint8_t speed = 4, step;
uint32_t stepAt, tickAt;
bool anim, balance = true, hasMpu;
int8_t dir = 1;
float pitch, roll, gx0, gy0, corrP, corrR;  // degrees; corr* = knee bend that levels the body
char pBuf[4];
int8_t pLen = -1;  // >= 0 while reading P<ch><ddd>

void say(const __FlashStringHelper* s) {
  for (Print* p : ports) p->println(s);
}

void servo(uint8_t ch, float deg) {
  if (deg < 0) deg = 0;
  if (deg > 180) deg = 180;
  uint16_t us = 500 + (uint16_t)(deg * 2000 / 180 + 0.5f);
  if (us == lastUs[ch]) return;
  lastUs[ch] = us;
  pwm.writeMicroseconds(ch, us);
}

// Gait: 4 steps. 0: FL+BR lifted and swung, 1: put down, 2: FR+BL lifted and swung, 3: put down;
// the legs on the ground sweep the other way. Standing: every joint at 0 (left) / 180 (right).
void pose() {
  bool moving = cmd != 'S';
  for (uint8_t l = 0; l < 4; l++) {
    float s = LEFT[l] > 0 ? strideL : strideR;
    bool pairA = l == 0 || l == 3;
    float hip = moving ? HIP * (1 + (pairA == (step < 2) ? s : -s)) : 0;
    float knee = moving && step == (pairA ? 0 : 2) ? LIFT : 0;
    float c = FRONT[l] * corrP + LEFT[l] * corrR;
    if (c > 0) knee += c;
    bool right = LEFT[l] < 0;
    servo(2 * l, right ? 180 - hip : hip);
    servo(2 * l + 1, right ? 180 - knee : knee);
  }
}

bool readMpu(int16_t* v) {  // ax, ay, az, temp, gx, gy, gz
  Wire.beginTransmission(MPU);
  Wire.write(0x3B);
  if (Wire.endTransmission(false) != 0 || Wire.requestFrom(MPU, 14) != 14) return false;
  for (uint8_t i = 0; i < 7; i++) {
    int16_t hi = Wire.read();
    v[i] = hi << 8 | Wire.read();
  }
  return true;
}

void updateTilt(float dt) {
  int16_t v[7];
  if (!readMpu(v)) return;
  float ap = atan2(v[0], v[2]) * RAD_TO_DEG;  // nose up > 0
  float ar = atan2(v[1], v[2]) * RAD_TO_DEG;  // left side up > 0
  pitch = 0.98f * (pitch - (v[5] - gy0) / 131.0f * dt) + 0.02f * ap;
  roll = 0.98f * (roll + (v[4] - gx0) / 131.0f * dt) + 0.02f * ar;
}

void go(char c, float l, float r) {
  if (cmd == 'S') {
    step = 0;
    stepAt = millis();
  }
  cmd = c;
  strideL = l;
  strideR = r;
  anim = false;
}

void legTest() {
  go('S', 0, 0);
  pose();
  for (uint8_t ch = 0; ch < 8; ch++) {
    for (Print* p : ports) {
      p->print(F("Leg test: servo "));
      p->print(ch + 1);
      p->print(F(" (ch"));
      p->print(ch);
      p->println(')');
    }
    bool right = ch == 2 || ch == 3 || ch >= 6;
    float at = lastUs[ch] ? (lastUs[ch] - 500) * 180.0f / 2000 : 0;
    servo(ch, right ? at - 45 : at + 45);
    delay(600);
    servo(ch, at);
    delay(400);
  }
  say(F("Leg test done"));
}

void handle(char c) {
  if (pLen >= 0) {
    pBuf[pLen++] = c;
    if (pLen < 4) return;
    pLen = -1;
    for (uint8_t i = 0; i < 4; i++)
      if (pBuf[i] < '0' || pBuf[i] > '9') return;
    int deg = (pBuf[1] - '0') * 100 + (pBuf[2] - '0') * 10 + (pBuf[3] - '0');
    if (pBuf[0] > '7' || deg > 180) return;
    anim = true;
    servo(pBuf[0] - '0', deg);
    return;
  }
  if (c >= '0' && c <= '9') {
    speed = c - '0';
    return;
  }
  switch (c) {
    case 'P': pLen = 0; break;
    case 'F': go(c, 1, 1); break;
    case 'B': go(c, -1, -1); break;
    case 'L': go(c, -1, 1); break;
    case 'R': go(c, 1, -1); break;
    case 'G': go(c, 0.4f, 1); break;
    case 'I': go(c, 1, 0.4f); break;
    case 'H': go(c, -0.4f, -1); break;
    case 'J': go(c, -1, -0.4f); break;
    case 'S': go(c, 0, 0); break;
    case 'X':
      corrP = corrR = 0;
      if (!hasMpu) {
        say(F("No MPU-6050 - balance disabled"));
        break;
      }
      balance = !balance;
      say(balance ? F("Balance ON") : F("Balance OFF"));
      break;
    case 'Y':
      dir = -dir;
      corrP = corrR = 0;
      EEPROM.update(0, dir < 0);
      say(dir < 0 ? F("Balance direction reversed") : F("Balance direction normal"));
      break;
    case 'T': legTest(); break;
    case '?':
      for (Print* p : ports) {
        p->print(F("P:"));
        p->print(pitch, 1);
        p->print(F(" R:"));
        p->print(roll, 1);
        p->print(F(" B:"));
        p->print(balance);
        p->print(F(" D:"));
        p->print(dir);
        p->print(F(" V:"));
        p->println(speed);
      }
      break;
  }
}

void setup() {
  Serial.begin(9600);
  bt.begin(9600);
  Wire.begin();
  pwm.begin();
  pwm.setOscillatorFrequency(27000000);
  pwm.setPWMFreq(50);
  dir = EEPROM.read(0) == 1 ? -1 : 1;
  pose();
  Wire.beginTransmission(MPU);
  Wire.write(0x6B);  // PWR_MGMT_1: wake up
  Wire.write(0);
  hasMpu = Wire.endTransmission() == 0;
  if (hasMpu) {
    Wire.beginTransmission(MPU);
    Wire.write(0x1A);  // CONFIG: 44 Hz low-pass
    Wire.write(3);
    Wire.endTransmission();
    int16_t v[7];
    long sx = 0, sy = 0;
    int n = 0;
    for (int i = 0; i < 200; i++) {  // gyro offsets over ~2 s at rest
      delay(10);
      if (!readMpu(v)) continue;
      sx += v[4];
      sy += v[5];
      n++;
      pitch = atan2(v[0], v[2]) * RAD_TO_DEG;
      roll = atan2(v[1], v[2]) * RAD_TO_DEG;
    }
    if (n) {
      gx0 = (float)sx / n;
      gy0 = (float)sy / n;
    }
  } else {
    balance = false;
    say(F("MPU-6050 not found - balance disabled"));
  }
  say(F("Ready"));
  tickAt = millis();
}

void loop() {
  while (bt.available()) handle(bt.read());
  while (Serial.available()) handle(Serial.read());
  uint32_t now = millis();
  if (now - tickAt < 20) return;
  float dt = min(now - tickAt, 100UL) / 1000.0f;
  tickAt = now;
  if (hasMpu) updateTilt(dt);
  if (anim) return;
  if (balance) {
    corrP = constrain(corrP + 0.05f * dir * pitch, -40, 40);
    corrR = constrain(corrR + 0.05f * dir * roll, -40, 40);
  }
  if (cmd != 'S' && now - stepAt >= 450U - 35 * speed) {
    step = (step + 1) & 3;
    stepAt = now;
  }
  pose();
}

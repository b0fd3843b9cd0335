/*
 * Robotic Car - L298N motor driver + HC-05 Bluetooth
 *
 * L298N: IN1 D8, IN2 D9 (motor A = left), IN3 D10, IN4 D11 (motor B = right), ENA D5, ENB D6 (PWM speed)
 * HC-05: TXD -> D2, RXD <- D3 through a 1k/2k divider, 9600 baud. The USB serial port (9600) takes the
 * same commands, so an HC-05 on D0/D1 works too.
 *
 * Commands, one character each:
 *   F forward  B backward  L left  R right  S stop
 *   G fwd-left  I fwd-right  H back-left  J back-right (arcs)
 *   0-9 speed: PWM 0, 28, 56 ... 224, 9 = 255
 */
#include <SoftwareSerial.h>

#define IN1 8
#define IN2 9
#define IN3 10
#define IN4 11
#define ENA 5
#define ENB 6

SoftwareSerial bt(2, 3);  // RX, TX
int speed = 200;
char cmd = 'S';

// one motor: dir 1 forward, -1 backward, 0 stop; pwm 0..255
void motor(int inA, int inB, int en, int dir, int pwm) {
  digitalWrite(inA, dir > 0);
  digitalWrite(inB, dir < 0);
  analogWrite(en, dir ? pwm : 0);
}

void drive(int left, int right, int pl, int pr) {
  motor(IN1, IN2, ENA, left, pl);
  motor(IN3, IN4, ENB, right, pr);
}

void handle(char c) {
  if (c >= '0' && c <= '9') {
    speed = c == '9' ? 255 : (c - '0') * 28;
    c = cmd;  // keep going at the new speed
  }
  int slow = speed / 3;  // inner wheel of an arc
  switch (c) {
    case 'F': drive(1, 1, speed, speed); break;
    case 'B': drive(-1, -1, speed, speed); break;
    case 'L': drive(-1, 1, speed, speed); break;
    case 'R': drive(1, -1, speed, speed); break;
    case 'G': drive(1, 1, slow, speed); break;
    case 'I': drive(1, 1, speed, slow); break;
    case 'H': drive(-1, -1, slow, speed); break;
    case 'J': drive(-1, -1, speed, slow); break;
    case 'S': drive(0, 0, 0, 0); break;
    default: return;
  }
  cmd = c;
}

void setup() {
  pinMode(IN1, OUTPUT);
  pinMode(IN2, OUTPUT);
  pinMode(IN3, OUTPUT);
  pinMode(IN4, OUTPUT);
  pinMode(ENA, OUTPUT);
  pinMode(ENB, OUTPUT);
  drive(0, 0, 0, 0);
  Serial.begin(9600);
#if defined(__AVR_ATmega32U4__)
  Serial1.begin(9600);  // Micro: D0/D1 are Serial1, not the USB port
#endif
  bt.begin(9600);
}

void loop() {
  if (bt.available()) handle(bt.read());
  if (Serial.available()) handle(Serial.read());
#if defined(__AVR_ATmega32U4__)
  if (Serial1.available()) handle(Serial1.read());
#endif
}

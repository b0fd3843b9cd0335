// Stand-in for the Arduino Servo library (see Servo.h).
#include "Servo.h"

#define MAX_SERVOS 8
#define TICKS(us) ((us) * (F_CPU / 1000000L) / 8)  // Timer1 runs at F_CPU/8

static volatile uint8_t* port[MAX_SERVOS];
static uint8_t mask[MAX_SERVOS];
static volatile uint16_t width[MAX_SERVOS];  // pulse width in timer ticks
static volatile uint8_t count;
static volatile int8_t cur = -1;  // servo whose pulse is high, -1 = gap until the next frame

ISR(TIMER1_COMPA_vect) {
  uint16_t at = OCR1A;
  if (cur < 0) {
    TCNT1 = 0;  // frame start
    at = 0;
  } else {
    *port[cur] &= ~mask[cur];
  }
  if (++cur < count) {
    *port[cur] |= mask[cur];
    OCR1A = at + width[cur];
  } else {
    cur = -1;
    OCR1A = at < TICKS(19900L) ? TICKS(20000L) : at + TICKS(100);
  }
}

void Servo::attach(int pin) {
  if (count >= MAX_SERVOS) return;
  pinMode(pin, OUTPUT);
  digitalWrite(pin, LOW);
  slot = count;
  port[slot] = portOutputRegister(digitalPinToPort(pin));
  mask[slot] = digitalPinToBitMask(pin);
  width[slot] = TICKS(1500);
  if (count++ == 0) {
    TCCR1A = 0;
    TCCR1B = _BV(CS11);  // normal mode, clock / 8
    TCNT1 = 0;
    OCR1A = TICKS(1000);
    TIFR1 = _BV(OCF1A);
    TIMSK1 |= _BV(OCIE1A);
  }
}

void Servo::write(int deg) {
  if (deg < 0) deg = 0;
  if (deg > 180) deg = 180;
  uint16_t t = TICKS(500L + deg * 2000L / 180);
  noInterrupts();
  width[slot] = t;
  interrupts();
}

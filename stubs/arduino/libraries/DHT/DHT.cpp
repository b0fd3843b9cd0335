// Stand-in for the DHT sensor library (see DHT.h).
#include "DHT.h"

DHT::DHT(uint8_t p, uint8_t ty) : pin(p), type(ty), ok(false), last(0) {}

void DHT::begin() { pinMode(pin, INPUT_PULLUP); }

// Loop passes while the line stays at `level`; 0 on timeout.
static uint16_t span(volatile uint8_t* in, uint8_t mask, bool level) {
  uint16_t n = 1;
  while (((*in & mask) != 0) == level)
    if (++n > 4000) return 0;
  return n;
}

bool DHT::read() {
  if (ok && millis() - last < 2000) return true;  // the sensor gives a new sample every 1-2 s
  last = millis();
  ok = false;
  volatile uint8_t* in = portInputRegister(digitalPinToPort(pin));
  uint8_t mask = digitalPinToBitMask(pin);
  uint8_t d[5] = {0, 0, 0, 0, 0};
  pinMode(pin, OUTPUT);  // start signal: hold the line low
  digitalWrite(pin, LOW);
  delay(type == DHT11 ? 20 : 2);
  noInterrupts();
  pinMode(pin, INPUT_PULLUP);
  delayMicroseconds(10);  // let the line rise
  // released high, then the sensor answers 80 us low + 80 us high
  bool good = span(in, mask, true) && span(in, mask, false) && span(in, mask, true);
  for (uint8_t i = 0; good && i < 40; i++) {
    uint16_t lo = span(in, mask, false);  // 50 us low before every bit
    uint16_t hi = span(in, mask, true);   // then ~27 us high for 0, ~70 us for 1
    good = lo && hi;
    d[i / 8] = (d[i / 8] << 1) | (hi > lo);
  }
  interrupts();
  if (!good || (uint8_t)(d[0] + d[1] + d[2] + d[3]) != d[4]) return false;
  if (type == DHT11) {
    h = d[0] + d[1] / 10.0f;
    t = (d[2] & 0x7F) + d[3] / 10.0f;
    if (d[2] & 0x80) t = -t;
  } else {
    h = ((d[0] << 8) | d[1]) / 10.0f;
    t = (((d[2] & 0x7F) << 8) | d[3]) / 10.0f;
    if (d[2] & 0x80) t = -t;
  }
  ok = true;
  return true;
}

float DHT::readTemperature() { return read() ? t : NAN; }

float DHT::readHumidity() { return read() ? h : NAN; }

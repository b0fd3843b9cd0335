// Stand-in for the "Adafruit PWM Servo Driver Library": PCA9685 register access over Wire.
#include "Adafruit_PWMServoDriver.h"
#include <Wire.h>

#define MODE1 0x00
#define LED0_ON_L 0x06
#define PRESCALE 0xFE
#define MODE1_RESTART 0x80
#define MODE1_AI 0x20      // register auto-increment
#define MODE1_SLEEP 0x10
#define MODE1_ALLCALL 0x01

Adafruit_PWMServoDriver::Adafruit_PWMServoDriver(uint8_t a) : addr(a), prescale(30), osc(25000000UL) {}

void Adafruit_PWMServoDriver::write8(uint8_t reg, uint8_t v) {
  Wire.beginTransmission(addr);
  Wire.write(reg);
  Wire.write(v);
  Wire.endTransmission();
}

void Adafruit_PWMServoDriver::begin() {
  Wire.begin();
  write8(MODE1, MODE1_AI | MODE1_ALLCALL);  // wake the oscillator
  delay(1);
}

void Adafruit_PWMServoDriver::setOscillatorFrequency(uint32_t hz) { osc = hz; }

void Adafruit_PWMServoDriver::setPWMFreq(float hz) {
  float p = osc / (4096.0f * hz) + 0.5f;
  prescale = p < 4 ? 3 : p >= 256 ? 255 : (uint8_t)p - 1;
  write8(MODE1, MODE1_AI | MODE1_ALLCALL | MODE1_SLEEP);  // the prescaler is writable only while asleep
  write8(PRESCALE, prescale);
  write8(MODE1, MODE1_AI | MODE1_ALLCALL);
  delay(1);
  write8(MODE1, MODE1_RESTART | MODE1_AI | MODE1_ALLCALL);
}

void Adafruit_PWMServoDriver::setPWM(uint8_t ch, uint16_t on, uint16_t off) {
  Wire.beginTransmission(addr);
  Wire.write(LED0_ON_L + 4 * ch);
  Wire.write(on & 0xFF);
  Wire.write(on >> 8);
  Wire.write(off & 0xFF);
  Wire.write(off >> 8);
  Wire.endTransmission();
}

void Adafruit_PWMServoDriver::writeMicroseconds(uint8_t ch, uint16_t us) {
  uint32_t tickHz = osc / (prescale + 1);  // one tick = 1/tickHz s
  uint32_t ticks = (uint32_t)us * (tickHz / 100) / 10000;
  setPWM(ch, 0, ticks > 4095 ? 4095 : (uint16_t)ticks);
}

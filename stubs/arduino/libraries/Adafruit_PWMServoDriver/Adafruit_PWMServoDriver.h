// Stand-in for the "Adafruit PWM Servo Driver Library": only the members the app's sketches call.
// Drives a PCA9685 16-channel PWM chip over I2C (Wire).
#pragma once
#include <Arduino.h>

class Adafruit_PWMServoDriver {
 public:
  Adafruit_PWMServoDriver(uint8_t addr);
  void begin();
  void setOscillatorFrequency(uint32_t hz);
  void setPWMFreq(float hz);
  void setPWM(uint8_t ch, uint16_t on, uint16_t off);  // ticks 0..4095 of the period; off = 4096: fully off
  void writeMicroseconds(uint8_t ch, uint16_t us);

 private:
  void write8(uint8_t reg, uint8_t v);
  uint8_t addr;
  uint8_t prescale;
  uint32_t osc;
};

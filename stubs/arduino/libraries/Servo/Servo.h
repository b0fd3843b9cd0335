// Stand-in for the Arduino Servo library: only attach() and write(). Timer1's compare-A interrupt
// pulses the attached pins one after another in a 20 ms frame (any digital pin, up to 8 servos).
#pragma once
#include <Arduino.h>

class Servo {
 public:
  void attach(int pin);
  void write(int deg);  // 0..180 -> 500..2500 us

 private:
  uint8_t slot;
};

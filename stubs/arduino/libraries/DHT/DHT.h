// Stand-in for the DHT sensor library: only DHT(pin, type), begin(), readTemperature() and
// readHumidity(), for DHT11 and DHT22 on the single-wire protocol. A failed read gives NAN.
#pragma once
#include <Arduino.h>

#define DHT11 11
#define DHT22 22

class DHT {
 public:
  DHT(uint8_t pin, uint8_t type);
  void begin();
  float readTemperature();  // degrees C
  float readHumidity();     // %RH

 private:
  bool read();
  uint8_t pin, type;
  bool ok;
  uint32_t last;
  float t, h;
};

#!/usr/bin/env bash
# Builds the firmware images that the app bundles as assets (run by the Maven build after compile).
#   firmware.sh <out-assets-dir> <java-classpath>
# (a) writes the humanoid sketch for the default profile with the app's own UnoSketchGenerator
#     (classpath: the compiled app classes) into target/firmware/;
# (b) compiles it and src/main/assets/{robot_car,quad_robot}.ino for Uno/Nano, Mega 2560, Mega 1280 and
#     Micro into uno_robot_controller[.<tag>].hex, car.<tag>.hex and quad.<tag>.hex, two at a time.
#     An image newer than its sketch, the stand-in libraries and the compile script is kept.
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <out-assets-dir> <java-classpath>" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
mkdir -p "$1"
out=$(cd "$1" && pwd)
work=$root/target/firmware
mkdir -p "$work"

# (a) the sketch keeps its timestamp unless its text changed
java -cp "$2" "$here/GenSketch.java" "$work/new.ino"
if cmp -s "$work/new.ino" "$work/uno_robot_controller.ino"; then rm "$work/new.ino"
else mv "$work/new.ino" "$work/uno_robot_controller.ino"; fi

# (b)
declare -A fqbn=([uno]=arduino:avr:uno [mega2560]=arduino:avr:mega:cpu=atmega2560
                 [mega1280]=arduino:avr:mega:cpu=atmega1280 [micro]=arduino:avr:micro)
jobs=()
for tag in uno mega2560 mega1280 micro; do
  suffix=.$tag; [ $tag = uno ] && suffix=
  for pair in "$work/uno_robot_controller.ino:uno_robot_controller$suffix.hex" \
              "$root/src/main/assets/robot_car.ino:car.$tag.hex" "$root/src/main/assets/quad_robot.ino:quad.$tag.hex"; do
    ino=${pair%:*} hex=$out/${pair##*:}
    if [ -f "$hex" ] && [ -z "$(find "$ino" "$root/stubs/arduino/libraries" "$here/arduino-compile.sh" -newer "$hex" | head -1)" ]; then
      continue
    fi
    jobs+=("$ino" "${fqbn[$tag]}" "$hex")
  done
done
[ ${#jobs[@]} -eq 0 ] && { echo "firmware images up to date"; exit 0; }
printf '%s\0' "${jobs[@]}" | xargs -0 -n 3 -P 2 bash -c 'r=$("$0" "$@") && echo "${3##*/}:" $r' "$here/arduino-compile.sh"

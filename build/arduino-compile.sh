#!/usr/bin/env bash
# Compiles one Arduino sketch with Debian's arduino-builder and AVR core.
#   arduino-compile.sh <sketch.ino> <fqbn> <out.hex>
# e.g. fqbn arduino:avr:uno, arduino:avr:nano:cpu=atmega328old, arduino:avr:mega:cpu=atmega2560,
# arduino:avr:mega:cpu=atmega1280, arduino:avr:micro. Prints the size lines on stdout; on failure
# the compiler's messages go to stderr and the exit status is non-zero.
set -euo pipefail
[ $# -eq 3 ] || { echo "usage: $0 <sketch.ino> <fqbn> <out.hex>" >&2; exit 2; }
src=$(realpath "$1") fqbn=$2 out=$3
libs=$(realpath "$(dirname "$0")/../stubs/arduino/libraries")
name=$(basename "$src" .ino)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
# arduino-builder wants the sketch in a folder of the same name
mkdir -p "$tmp/$name" "$tmp/build"
cp "$src" "$tmp/$name/$name.ino"
if ! arduino-builder -compile -hardware /usr/share/arduino/hardware -hardware /usr/share/arduino-builder \
    -tools /usr/bin -libraries "$libs" -fqbn "$fqbn" -prefs=compiler.cpp.extra_flags=-DDECIMAL_DIG=9 \
    -build-path "$tmp/build" "$tmp/$name/$name.ino" >"$tmp/log" 2>&1; then
  cat "$tmp/log" >&2
  echo >&2
  exit 1
fi
grep -E '^(Sketch uses|Global variables)' "$tmp/log" || true
cp "$tmp/build/$name.ino.hex" "$out"

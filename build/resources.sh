#!/usr/bin/env bash
# Compiles the Android resources with Debian's aapt (v1, API 29 framework).
#   resources.sh r    unpacks the AARs (classes into target/classes), writes R classes to target/generated-sources/r
#   resources.sh apk  packages resources and assets into target/resources.ap_ and points Robolectric at it
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/aapt-ids/values"

for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  (cd "$T/classes" && jar xf "$d/classes.jar" && for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; rm -rf META-INF)
  # aapt v1 against API 29 rejects some of the libraries' values
  for f in "$d"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' "$f"
  done
done

# aapt v1 cannot forward-reference an @id declared later in the same layout: declare every library id up front
{ echo '<resources>'; cat "$T"/aar/*/R.txt | awk '$1=="int" && $2=="id" {print "  <item type=\"id\" name=\"" $3 "\"/>"}' | sort -u; echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"

res=(-S src/main/res); pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
res+=(-S "$T/aapt-ids")
extra=$(IFS=:; echo "${pkgs[*]}")
base=(aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" --extra-packages "$extra")

if [ "$1" = r ]; then
  gen=$T/generated-sources/r
  rm -rf "$gen" && mkdir -p "$gen"
  "${base[@]}" -J "$gen"
  # the committed R classes stay
  rm -f "$gen/com/pririto/robotctl/R.java" "$gen/androidx/recyclerview/R.java"
else
  mkdir -p "$T/assets" "$T/test-classes/com/android/tools"
  cp -r src/main/assets/. "$T/assets/" 2>/dev/null || true
  "${base[@]}" -A "$T/assets" -F "$T/resources.ap_"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.pririto.robotctl\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$T/assets" > "$T/test-classes/com/android/tools/test_config.properties"
fi

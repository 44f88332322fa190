#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the app's resources with theirs by aapt:
# R.java for the app and for each library package that reads its own R, and target/resources.ap_
# (resources and assets) for Robolectric. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$gen"
unpack() { # $1 aar, $2 folder its classes go to
  local d=$t/aar/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  return 0
}
res=() packages=()
for a in "$t"/aars/*.aar; do
  [ -e "$a" ] || continue
  unpack "$a" "$t/classes"
  d=$t/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$t"/test-aars/*.aar; do
  [ -e "$a" ] && [ ! -e "$t/aars/$(basename "$a")" ] && unpack "$a" "$t/test-classes"
done
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  ${extra:+--extra-packages "$extra"} -J "$gen" -F "$t/resources.ap_"

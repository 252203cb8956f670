#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AARs (classes into target/classes, as an APK carries
# them), makes R and the resource package with Debian's aapt, and builds the JNI libraries with gcc.
# Arguments: target dir, framework-res.apk, java.home.
set -euo pipefail
out=$1; framework=$2; inc=$3/include
aars=$out/aar; native=$out/native
mkdir -p "$out/classes" "$out/generated-sources/r" "$native"
res=(-S src/main/res); pkgs=()
for a in "$aars"/*.aar; do
  d=$aars/unpacked/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out/classes" && unzip -qo "$j"); fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
gcc -shared -fPIC -O2 -I"$inc" -I"$inc/linux" -o "$native/libspmfileio-lib.so" src/main/cpp/*.c
gcc -shared -fPIC -O2 -I"$inc" -I"$inc/linux" -o "$native/libcolor-lib.so" stubs/color-lib/*.c -lm

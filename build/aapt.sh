#!/bin/bash
# Unpacks the AARs (classes into target/classes, res folders for aapt), runs aapt to make R
# for the app and a copy for every AAR package, and writes Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
GEN=$T/generated-sources/r
rm -rf $T/aar-x $GEN && mkdir -p $T/aar-x $GEN $T/classes $T/test-classes/com/android/tools
RES=(); PKGS=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && unzip -qo "$aar")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_
mkdir -p $GEN/com/fbtake/downloader && mv $GEN/R.java $GEN/com/fbtake/downloader/R.java
for p in "${PKGS[@]}"; do
  dir=$GEN/${p//.//}; mkdir -p "$dir"
  sed "s/^package .*;/package $p;/" $GEN/com/fbtake/downloader/R.java > "$dir/R.java"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fbtake.downloader
P

#!/usr/bin/env bash
# Build step, run by Maven before compiling: unpacks the AAR dependencies that Maven copied to
# target/aar (their classes onto the class path, their resources to aapt), makes R for the app and
# for each library with Debian's aapt, writes Robolectric's test_config.properties, and relocates
# the synthetic-views compiler plugin for the plain Kotlin compiler (tools/Relocate.java).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=target/generated-sources/r
rm -rf target/aar/x "$gen"
mkdir -p target/aar/x target/classes target/test-classes "$gen" target/test-classes/com/android/tools
res=()
packages=(jp.co.telvezo.aicamera.mobile)
for scope in main test; do
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  for aar in target/aar/$scope/*.aar; do
    # the test copy holds every AAR: take only those that the main copy lacks
    [ "$scope" = test ] && [ -f "target/aar/main/$(basename "$aar")" ] && continue
    x=target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$x/res" ]; then
      res+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
  rm -f "$dest"/META-INF/*.kotlin_module
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I "$framework" --custom-package jp.co.telvezo.aicfm \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=jp.co.telvezo.aicfm
PROPS
java tools/Relocate.java target/kplugin/kotlin-android-extensions.jar target/kplugin/android-extensions.jar

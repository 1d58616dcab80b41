#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the androidx AARs that the pom copied into
# target/aar/{main,test}: their classes go to target/classes (test AARs: target/test-classes), and
# src/main/res is compiled with their resources by aapt against Debian's framework-res.apk into the
# R classes and a resource APK, which Robolectric reads through test_config.properties.
set -euo pipefail
out=$(cd "$1" && pwd); work=$out/aar; base=$(pwd)
fw=/usr/share/android-framework-res/framework-res.apk
stamp=$work/unpacked
if [ ! -f "$stamp" ] || [ -n "$(find $work/main $work/test -newer "$stamp" -name '*.aar')" ]; then
  rm -rf "$work/x" "$work/res" "$work/packages" "$work/classes"; mkdir -p "$work/x" "$work/res"
  for kind in main test; do
    dest=$work/classes/$kind; mkdir -p "$dest"
    for a in "$work/$kind"/*.aar; do
      [ -f "$a" ] || continue
      n=$(basename "$a" .aar); d=$work/x/$n
      mkdir -p "$d"; unzip -q -o "$a" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*'
      if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        cp -r "$d/res" "$work/res/$n"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$work/packages"
      fi
    done
  done
  # aapt (v1) knows no <id> tag, and this framework-res.apk no android:lStar (API 31)
  find "$work/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  touch "$stamp"
fi
mkdir -p "$out/classes" "$out/test-classes"
cp -rn "$work/classes/main/." "$out/classes/"; cp -rn "$work/classes/test/." "$out/test-classes/"
ap=$out/resources.ap_
if [ ! -f "$ap" ] || [ ! -d "$out/generated-sources/aapt/r" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$stamp" -newer "$ap" | head -1)" ]; then
  libs=""; for r in "$work"/res/*; do libs="$libs -S $r"; done
  rm -rf "$out/generated-sources/aapt/r"; mkdir -p "$out/generated-sources/aapt/r"
  aapt package -f -m --auto-add-overlay --extra-packages "$(sort -u "$work/packages" | paste -sd:)" \
    -J "$out/generated-sources/aapt/r" -M src/main/AndroidManifest.xml -S src/main/res $libs -I "$fw" -F "$ap"
  rm -f "$out/generated-sources/aapt/r/com/samsung/accessory/Manifest.java"  # src/main/java holds it
fi
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$ap
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.samsung.accessory
PROPS

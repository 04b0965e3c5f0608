#!/usr/bin/env bash
# Build step run by Maven (generate-sources): turns the AARs that maven-dependency-plugin copied
# into target/aar/{main,test} into something Maven can compile and Robolectric can load.
#  - each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, or target/test-classes
#    for test AARs;
#  - Debian's aapt builds R.java (compiled into target/classes) and the resource apk from the app's
#    res/ and every library's res/;
#  - Robolectric is told where the manifest and the resource apk are (test_config.properties).
set -euo pipefail
target=${1:?usage: prepare-android.sh TARGET_DIR}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
classes=$target/classes
test_classes=$target/test-classes
mkdir -p "$work" "$classes" "$test_classes/com/android/tools"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

# android: attributes that this framework knows; library lines naming newer ones are dropped.
if [ ! -s "$work/framework-attrs.txt" ]; then
  aapt dump resources "$framework" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$work/framework-attrs.txt"
fi

res_args=(-S "$base/src/main/res")
packages=()
for kind in main test; do
  out=$classes; [ $kind = test ] && out=$test_classes
  for aar in "$target"/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$kind/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name="x"/>; lines naming attributes newer than the framework go.
        find "$dir/res" -name '*.xml' -print0 | while IFS= read -r -d '' xml; do
          sed -i 's/<id name=/<item type="id" name=/g' "$xml"
          { grep -o 'android:[A-Za-z0-9_]*' "$xml" || true; } | sort -u | sed 's/android://' | while read -r attr; do
            grep -qx "$attr" "$work/framework-attrs.txt" || sed -i "/android:$attr[\"= ]/d" "$xml"
          done
        done
      fi
      touch "$dir/.done"
    fi
    # A library with R ids needs an R class in its package, even without resources of its own (autofill).
    if [ -s "$dir/R.txt" ]; then
      if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

rm -rf "$work/r"; mkdir -p "$work/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$work/r" -F "$work/resources.ap_" --extra-packages "$extra"
javac -nowarn -d "$classes" $(find "$work/r" -name R.java)

cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.braleria.updater
EOF

#!/usr/bin/env bash
# Maven's initialize step for an Android app without the Android SDK (see pom.xml):
# merges the AARs' classes into target/classes (test-only AARs into target/test-classes),
# makes R.java and the resources package with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar

main=$(tr ':' '\n' < $T/aars-main.txt | grep . || true)
test=$(tr ':' '\n' < $T/aars-test.txt | grep . | grep -vxF "$main" || true)

merge() { # merge <jar> <dest> <tag>
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" -d "$tmp" || true
  mkdir -p "$2/META-INF/services"
  for m in "$tmp"/META-INF/*.kotlin_module; do
    [ -e "$m" ] && mv "$m" "$2/META-INF/$3-$(basename "$m")"
  done
  if [ -d "$tmp/META-INF/services" ]; then
    for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$2/META-INF/services/$(basename "$s")"; done
    rm -rf "$tmp/META-INF/services"
  fi
  cp -r "$tmp"/. "$2"/
  rm -rf "$tmp"
}

if [ ! -f $T/aar/.done ]; then
  for a in $main $test; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    dest=$T/classes
    grep -qxF "$a" <<< "$test" && dest=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && merge "$j" $dest "$n"; done
    if [ -d "$d/res" ]; then # what aapt 10 (API 29) rejects
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  done
  touch $T/aar/.done
fi

res=() pkgs=()
for a in $main $test; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res[@]}" -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt 10 does not know
for r in $(grep -rl 'int\[\] ColorStateListItem' $T/generated-sources/r); do
  sed -i 's/\(public static final int ColorStateListItem_lStar=\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' "$r"
done

# Robolectric: the app's manifest plus the activity of the test-only ui-test-manifest
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest-test.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$T/AndroidManifest-test.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyrenix.kaogong
EOF

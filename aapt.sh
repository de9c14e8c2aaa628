#!/usr/bin/env bash
# Run by pom.xml in target/aar: the AARs' classes to target/classes; aapt makes the resource table and the libraries' R.
set -e
T=$1 B=$2 S= P=
for f in *.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
  case $d in lifecycle-runtime-2*) continue ;; esac   # aapt v1 rejects its res
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
rm -rf "$T/gen"; mkdir -p "$T/gen" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" -J "$T/gen" \
  -S "$B/src/main/res" $S --extra-packages "${P#:}"
rm "$T/gen/com/galnenia/installer/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/app.ap_" "$B/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
